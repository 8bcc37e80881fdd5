/*
 * Plays an audio file, turns it into text by running ReApp.asrKtUtils on a background thread, and
 * keeps named results. Recognition output comes back as event-bus messages. Full-text updates go
 * to output_ed, timed segments are appended to Datas for the recycler list, a finish event swaps
 * the text box for that list, and a skip event restarts playback at a given second. Saved results
 * live in soundsTranslationResultsList, which is rewritten to DBHelper as JSON on every save or
 * delete. A main-thread Handler polls the MediaPlayer once a second to move the seek bar and the
 * time label.
 */
package com.selvenex.crosscursor.Activity.AutoSoundRecord;

import android.content.ClipData;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.ChooseAudioActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Bean.Function.SoundsTranslationResults;
import com.selvenex.crosscursor.Bean.Function.WAVTransInfo;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WAVTranslation extends BaseActivity
{
    /**
     * Source file path, set from the launching intent's URI, from the chooser result or from a
     * loaded history entry; while it is null, the start and play buttons do nothing.
     */
    private String path = null;
    /**
     * Tracks whether the play button means pause; PlayMusic sets it to true before preparation
     * finishes, and completion or an IOException sets it back to false.
     */
    private boolean is_play = false;
    private static final int UPDATE_PROGRESS = 1;
    private MediaPlayer mediaPlayer;
    private RelativeLayout history_lay;
    private ImageButton start_bt,play_bt;
    private TextView audio_file_name_tv,statu_tv,cuttent_progress_tv;
    private EditText output_ed;
    private SeekBar audio_seekbar;
    /**
     * Replaced in initChildView by the list loaded from DBHelper; the history adapter is built on
     * that instance, so later add/remove calls plus notifyDataSetChanged keep the view in step.
     */
    private List<SoundsTranslationResults> soundsTranslationResultsList = new ArrayList<>();
    /**
     * Self-rescheduling progress loop: each UPDATE_PROGRESS message posts the next one 1000 ms
     * later, and the chain ends by itself once the player is null or not playing, or when the
     * messages are removed on pause or completion.
     */
    private final Handler hd = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)//Message的what就是用于标识的变量
        {
            if( msg.what == UPDATE_PROGRESS && mediaPlayer != null && mediaPlayer.isPlaying())
            {
                int currentPosition = mediaPlayer.getCurrentPosition();
                audio_seekbar.setProgress(currentPosition);
                int duration = mediaPlayer.getDuration();
                // The seek bar works in milliseconds, while the label uses whole seconds by
                // integer division, e.g. 75500 ms becomes 75.
                currentPosition /= 1000;
                duration /= 1000;
                StringBuilder sb = new StringBuilder();
                sb.append(Encapsulation.formatTime(currentPosition)).append(" / ").append(Encapsulation.formatTime(duration));
                cuttent_progress_tv.setText(sb.toString());
                this.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000L);
            }
        }
    };
    public WAVTranslation()
    {
        super("音频转文字");
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_wavtranslation;
    }

    @Override
    protected void initChildView()
    {
        history_lay = findViewById(R.id.history_lay);
        xrlsv = findViewById(R.id.audio_trans_lsv);
        xlsv = findViewById(R.id.trans_sounds_res_lsv);
        audio_file_name_tv = findViewById(R.id.audio_file_name_tv);
        play_bt = findViewById(R.id.play_bt);
        output_ed = findViewById(R.id.output_ed);
        statu_tv = findViewById(R.id.statu_tv);
        start_bt = findViewById(R.id.start_bt);
        audio_seekbar = findViewById(R.id.audio_seekbar);
        cuttent_progress_tv = findViewById(R.id.cuttent_progress_tv);
        // Datas, from BaseActivity, holds the WAVTransInfo segments of the current run or of a
        // loaded history entry.
        xradapter = new GERecycleListAdapter(Datas,"WAVTransInfo");
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);
        soundsTranslationResultsList = DBHelper.GetSoundsTranslationResults();
        ReApp.debug(soundsTranslationResultsList.size()+"");
        xadapter = new GEListAdapter(soundsTranslationResultsList,"SoundsTranslationResults");
        xlsv.setAdapter(xadapter);
        // Loading a history entry replaces the segments, path and full text, hides the history
        // panel and shows the segment list instead of the text box.
        xlsv.setOnItemClickListener((parent,view,position,id) ->
        {
            GED = new GEDialog(4,true,"系统","是否加载该数据？");
            GED.setNagativeBt("取消",v -> {
                GED.dismiss();
            });
            GED.setConfirmBt("确认",v -> {
                GED.dismiss();
                this.Datas.clear();
                // position indexes soundsTranslationResultsList directly because the adapter is
                // built on that same list.
                this.Datas.addAll(this.soundsTranslationResultsList.get(position).getWavTransInfoList());
                this.xradapter.notifyDataSetChanged();
                history_lay.setVisibility(View.GONE);
                output_ed.setText("");
                output_ed.setVisibility(View.GONE);
                statu_tv.setText("开始转译");
                start_bt.setEnabled(true);
                path = this.soundsTranslationResultsList.get(position).getPath();
                audio_file_name_tv.setText("当前准转译音频："+path);
                // The text is set while output_ed is hidden, so the copy button still copies the
                // loaded full text.
                output_ed.setText(soundsTranslationResultsList.get(position).getAll_txt());
                Encapsulation.fadeIn(xrlsv);
            });
        });
        xlsv.setOnItemLongClickListener((parent,view,position,id) ->
        {
            GED = new GEDialog(4,true,"系统","是否删除该数据？");
            GED.setNagativeBt("取消",v -> {
                GED.dismiss();
            });
            GED.setConfirmBt("确认",v -> {
                GED.dismiss();
                // Deleting removes the entry in memory and then writes the whole remaining list
                // back as one JSON string.
                this.soundsTranslationResultsList.remove(position);
                this.xadapter.notifyDataSetChanged();
                DBHelper.SetSoundsTranslationResults(JSON.toJSONString(this.soundsTranslationResultsList));
            });
            return true;
        });
        mediaPlayer = new MediaPlayer();
        // A launching intent with a data URI sets the path; a chooser result or a history load can
        // replace it later.
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            path = Encapsulation.getRealPathFromUri(this,uri);
        }
        if (path != null)
        {
            audio_file_name_tv.setText("当前准转译音频："+path);
        }
        // Each run clears the previous segments and text first; results then arrive only through
        // onEventBusArrived.
        start_bt.setOnClickListener(view ->
        {
            if ( path != null )
            {
                xrlsv.setVisibility(View.GONE);
                output_ed.setText("");
                Encapsulation.fadeIn(output_ed);
                Datas.clear();
                xradapter.notifyDataSetChanged();
                start_bt.setEnabled(false);
                statu_tv.setText("正在转译..");
                // The progress bar is hidden again by the ASRTranslationOutputFinish event, which
                // also enables start_bt again.
                pro_bar.setVisibility(View.VISIBLE);
                // 启动语音识别线程
                new Thread(() -> ReApp.asrKtUtils.recognizeWavFile(path)).start();
            }
        });

        findViewById(R.id.choose_file_bt).setOnClickListener(view -> {
            // Request code 4 is the one onActivityResult checks to take the chosen file's path.
            Encapsulation.MyIntent(ChooseAudioActivity.class, 4);
        });
        findViewById(R.id.copy_bt).setOnClickListener(view -> {
            ClipData aimtype = ClipData.newPlainText("edtext",output_ed.getText().toString());
            ReApp.clipboard.setPrimaryClip(aimtype);
            ReApp.showToast("复制成功",ToastType.Info);
        });
        // Resuming after a pause calls PlayMusic with position 0, which resets the player, so
        // playback starts again from the beginning.
        play_bt.setOnClickListener(view ->
        {
            if (is_play)
            {
                is_play = false;
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    hd.removeMessages(UPDATE_PROGRESS);
                    play_bt.setImageResource(R.drawable.svg_play);
                }
            }else
            {
                PlayMusic(path,0);
            }
        });
        audio_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Drags only seek while audio is playing; moving the bar while paused changes the
                // bar but not the player.
                if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Toolbar entries go in as alternating icon-resource and click-listener pairs in one
        // Object array.
        AddCustomToolBarItem(new Object[] {R.drawable.svg_history, (View.OnClickListener) view ->
                {

                    // The panel is toggled between VISIBLE and GONE only; if it is INVISIBLE,
                    // neither branch runs.
                    if (history_lay.getVisibility() == View.VISIBLE)
                    {
                        history_lay.setVisibility(View.GONE);
                    }else if(history_lay.getVisibility() == View.GONE)
                    {
                        Encapsulation.fadeIn(history_lay);
                    }
                },
                R.drawable.svg_save,
                (View.OnClickListener) view ->
                {
                    // Saving is offered only when at least one segment exists.
                    if (!Datas.isEmpty())
                    {
                        GED = new GEDialog(5,true,"系统","新建转译文件名称");
                        GED.setEdite("输入名称","text");
                        GED.setNagativeBt("取消",v -> {
                            GED.dismiss();
                        });
                        GED.setConfirmBt("确认",v -> {
                            GED.dismiss();
                            // The name is read after dismiss; an empty name shows an error toast
                            // and stores nothing.
                            String name = GED.getEDString();
                            if (name.isEmpty())
                            {
                                ReApp.showToast("名称不能为空",ToastType.Err);
                            }else
                            {
                                SoundsTranslationResults soundsTranslationResults = new SoundsTranslationResults();
                                soundsTranslationResults.setInfo(get_some_info(path));
                                soundsTranslationResults.setPath(path);
                                soundsTranslationResults.setName(name);
                                soundsTranslationResults.setAll_txt(output_ed.getText().toString());
                                List<WAVTransInfo> datas = new ArrayList<>();
                                // Copies the untyped Datas into a typed list; any element that is
                                // not a WAVTransInfo throws before anything is added or persisted.
                                for (Object item : Datas)
                                {
                                    if (item instanceof WAVTransInfo)
                                    {
                                        WAVTransInfo castedItem = (WAVTransInfo) item;
                                        datas.add(castedItem);
                                    } else
                                    {
                                        throw new ClassCastException("元素无法转换为 WAVTransInfo: " + item);
                                    }
                                }
                                soundsTranslationResults.setWavTransInfoList(datas);
                                soundsTranslationResultsList.add(soundsTranslationResults);
                                // Each save serializes the whole list, so the stored JSON always
                                // matches the in-memory list.
                                DBHelper.SetSoundsTranslationResults(JSON.toJSONString(soundsTranslationResultsList));
                                this.xadapter.notifyDataSetChanged();
                                ReApp.showToast("保存成功",ToastType.Suc);
                            }
                        });
                    }
                }
        });
    }

    /**
     * Builds the info line for a saved result from the file's extension and size plus the current
     * time, not the file's own time. Example: "Talk.WAV" of 5242880 bytes gives extension "wav"
     * and size 5.00 MB. A name such as ".hidden" (dot at index 0) or "name." (trailing dot) gives
     * an empty extension.
     */
    private String get_some_info(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            System.out.println("文件不存在！");
            return "无文件信息";
        }
        // 获取文件大小（字节转MB）
        double fileSizeMB = file.length() / (1024.0 * 1024.0);
        // 获取文件后缀名
        String fileName = file.getName();
        String fileExtension = "";
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1)
        {
            fileExtension = fileName.substring(lastDotIndex + 1).toLowerCase();
        }
        // 获取当前时间
        Date now = new Date();
        // 格式化当前时间为指定格式的字符串
        return String.format("格式: %s 大小: %.2f MB 时间: %s",fileExtension,fileSizeMB,TimeHelper.yyyy_MM_dd_HH_mm.format(now));
    }

    /**
     * Restarts the shared MediaPlayer on path, preparing it asynchronously; start_position is in
     * milliseconds and is applied in the prepared callback before start. It does nothing when path
     * is null or the file does not exist.
     */
    public void PlayMusic(String path,int start_position)
    {
        if (path == null)
        {
            return;
        }
        File mp3File = new File(path);
        if (mp3File.exists())
        {
            try
            {
                // The flag and the pause icon are set before preparation, so the button shows
                // pause straight away.
                is_play = true;
                play_bt.setImageResource(R.drawable.svg_pause);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mediaPlayer ->
                {
                    if(start_position != 0)
                    {
                        mediaPlayer.seekTo(start_position);
                    }
                    mediaPlayer.start();
                    audio_seekbar.setMax(mediaPlayer.getDuration());
                    // Starts the Handler progress loop only once the player is actually playing.
                    hd.sendEmptyMessage(UPDATE_PROGRESS);
                });
                mediaPlayer.setOnCompletionListener(mediaPlayer ->
                {
                    is_play = false;
                    play_bt.setImageResource(R.drawable.svg_play);
                    audio_seekbar.setProgress(0);
                    hd.removeMessages(UPDATE_PROGRESS);
                    // On completion the flag, icon, bar and label are reset and pending progress
                    // messages are dropped, so the next press plays from the start.
                    cuttent_progress_tv.setText("00:00:00/~");
                });
            } catch (IOException e)
            {
                // A failure in setDataSource resets the flag and icon, so the button shows play
                // again.
                e.printStackTrace();
                is_play = false;
                play_bt.setImageResource(R.drawable.svg_play);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, as on cancel, is ignored; request code 4 expects a Serializable
        // MediaFileInfo under the key "MediaFileInfo".
        if (data != null)
        {
            if (requestCode == 4)
            {
                MediaFileInfo mediaFileInfo = (MediaFileInfo) data.getExtras().getSerializable("MediaFileInfo");
                audio_file_name_tv.setText("当前准转译音频："+mediaFileInfo.getPath());
                path = mediaFileInfo.getPath();
            }
        }
    }
    @Override
    protected void onEventBusArrived(Object obj)
    {
        if (obj instanceof BaseEvent)
        {
            BaseEvent mess  = (BaseEvent) obj;
            // Output events replace the whole text on each update and move the cursor to the end.
            // Segment events add one row at the last index, and a finish event hides the text box
            // in favor of the segment list. SkipOverTo carries seconds that are converted to
            // milliseconds, e.g. 12 becomes 12000, and playback restarts from there.
            switch(mess.getEvent())
            {
                case ASRTranslationOutput:
                    String txt = (String) mess.getObj();
                    // This view update is posted to the UI thread, while the other cases update
                    // their views directly where the event is handled.
                    runOnUiThread(()->
                    {
                        output_ed.setText(txt);
                        output_ed.setSelection(output_ed.getText().length());
                    });
                    break;
                case ASRTranslationOutputFinish:
                    pro_bar.setVisibility(View.GONE);
                    statu_tv.setText("开始转译");
                    start_bt.setEnabled(true);
                    output_ed.setVisibility(View.GONE);
                    Encapsulation.fadeIn(xrlsv);
                    ReApp.showToast("转译完成",ToastType.Info);
                    break;
                case ASRTranslationOutputSegments:
                    WAVTransInfo info = (WAVTransInfo) mess.getObj();
                    this.Datas.add(info);
                    this.xradapter.notifyItemInserted(this.Datas.size()-1);
                    break;
                case ASRTranslationOutputSkipOverTo:
                    int time = (int) mess.getObj();
                    PlayMusic(path,time*1000);
                    break;
            }
        }
    }
    @Override
    public void onResume()
    { super.onResume();
    }
    @Override
    public void onDestroy()
    {
        // Stops playback if needed, releases the player and nulls it, so a pending progress
        // message finds mediaPlayer null and ends the loop.
        super.onDestroy();
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
