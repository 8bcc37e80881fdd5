/*
 * Lists the audio files in FileHelper.music, newest first, with a search box that filters them by
 * name, and plays a chosen path through one MediaPlayer. If ReApp's media scan has not finished, a
 * progress bar shows until a MediaFilesUpdateEvent arrives and fills the list. Playback resets the
 * player, prepares it asynchronously and starts it, and the spinner is hidden one second after
 * start through a main-looper handler. The player is released when the activity is destroyed.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.SearchBar.ClearEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseAudioActivity extends BaseActivity {
    private MediaPlayer mediaPlayer;
    private TextView no_file_tip_tv;
    /**
     * Message code that the handler treats as "hide the spinner".
     */
    private static final int MusicPrepareFinish = 0x01;
    public ChooseAudioActivity() {
        super("选取音频");
    }

    private final
    Handler hd = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MusicPrepareFinish:
                    pro_bar.setVisibility(View.GONE);
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_music;
    }

    @Override
    protected void initChildView() {
        xlsv = (ListView) findViewById(R.id.music_lsv);
        no_file_tip_tv = findViewById(R.id.no_file_tip_tv);
        final ClearEditText editText = findViewById(R.id.media_search_ed);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter is reapplied on every edit, including when the box is cleared.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mediaPlayer = new MediaPlayer();
        if (ReApp.isMediaFileSearched) {
            SetData();
        } else {
            // 媒体文件仍在扫描，显示进度条
            pro_bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty key restores the full list. Otherwise it keeps names containing the key, using
     * String.contains, which is case-sensitive: "Live" matches "Live.mp3" but not "live.mp3". It
     * relies on xadapter having been created by SetData.
     */
    private void filterData(String key) {
        List<MediaFileInfo> res = new ArrayList<>();
        if (key.isEmpty()) {
            res.addAll(FileHelper.music);
            no_file_tip_tv.setVisibility(View.GONE);
        } else {
            for (MediaFileInfo item :
                    FileHelper.music) {
                if (item.getName().contains(key)) {
                    res.add(item);
                }
            }
        }
        xadapter.updateDatas(res);
        if (res.isEmpty()) {
            no_file_tip_tv.setVisibility(View.VISIBLE);
        } else {
            no_file_tip_tv.setVisibility(View.GONE);
        }
    }

    private void SetData() {
        // Sorts the shared list in place. Because t1 is compared against the first item, the order
        // is by getTime descending, newest first.
        Collections.sort(FileHelper.music, (mediaFileInfo, t1) -> t1.getTime().compareTo(mediaFileInfo.getTime()));
        Datas.addAll(FileHelper.music);
        xadapter = new GEListAdapter(Datas, "MediaFileInfo");
        xlsv.setAdapter(xadapter);
        // Hides the spinner that initChildView showed while waiting for the scan.
        if (pro_bar.getVisibility() == View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);
        }
    }

    public void PlayMusic(String path) {
        try {
            pro_bar.setVisibility(View.VISIBLE);
            // reset returns the player to idle so a new data source can be set, even while an
            // earlier track is playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            // prepareAsync returns at once, and the prepared listener starts playback when the
            // player is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.start();
                // 延时隐藏进度条
                hd.sendEmptyMessageDelayed(MusicPrepareFinish, 1000);
            });
        } catch (IOException e) {
            // A setDataSource failure hides the spinner and shows a toast; nothing plays.
            e.printStackTrace();
            pro_bar.setVisibility(View.GONE);
            Toast.makeText(this, "无法播放该音频", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onEventBusArrived(Object Event) {
        if (Event instanceof BaseEvent) {
            // The scan-finished event fills the list if it arrives while this screen is open.
            if (((BaseEvent) Event).getEvent().equals(EventBusType.MediaFilesUpdateEvent)) {
                SetData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after release so that a later check skips the released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
