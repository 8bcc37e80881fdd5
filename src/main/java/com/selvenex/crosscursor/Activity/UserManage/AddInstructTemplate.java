/*
 * Manages the shared list of instruction templates (ReApp.instructInfos) and lets the user write a
 * new one in a title field and a content field, by typing or by hold-to-talk speech recognition.
 * Adding or deleting a template updates the list, calls DBHelper.SetInstructInfo, resets
 * ReApp.current_prompt_idx to 0 and posts UpdateOrChangeInstructTemplateAndIdx before notifying
 * the adapter. For speech, ACTION_DOWN snapshots the focused field's text and cursor into
 * ReApp.asrKtUtils and starts recognition. Each OnASRAddTemplateAcitivity event then rebuilds that
 * field from the snapshot, and an upward swipe restores the snapshot. A layout listener slides the
 * option bar away while the keyboard is open.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Function.InstructInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddInstructTemplate extends BaseActivity {
    private LinearLayout opt_lay;
    private EditText instruct_template_title_ed,instruct_template_content_ed;
    /**
     * Upward finger travel, in dp, that cancels a recording. It is converted to pixels on each
     * move so it follows screen density, e.g. 300 px at density 3.
     */
    private static final int CANCEL_THRESHOLD_DP = 100; // 定义滑动阈值，单位为 dp
    /**
     * Raw Y position of the ACTION_DOWN that started the current recording; the move handler
     * measures upward travel from it.
     */
    private static float startY;

    private TextView asr_bt_tip_tv;
    private VoiceWaveView audio_view;

    /**
     * Which field receives speech: 0 for the title, 1 for the content. The focus listeners set it,
     * and it starts at 0, so the title is the target until either field gains focus.
     */
    private int current_activate_ed_idx=0;

    public AddInstructTemplate(){
        super("添加指令模板");
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_instruct_template;
    }

    @Override
    protected void initChildView() {
        opt_lay=findViewById(R.id.opt_lay);
        xrlsv = findViewById(R.id.instruct_lsv);
        audio_view=findViewById(R.id.audio_view);
        asr_bt_tip_tv=findViewById(R.id.asr_action_tip_tv);
        instruct_template_title_ed=findViewById(R.id.instruct_template_title_ed);
        instruct_template_title_ed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                current_activate_ed_idx=0;
            }
        });

        instruct_template_content_ed=findViewById(R.id.instruct_template_content_ed);
        instruct_template_content_ed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                current_activate_ed_idx=1;
            }
        });


        xradapter = new GERecycleListAdapter(ReApp.instructInfos,"InstructInfo");
        xrlsv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        xrlsv.setAdapter(xradapter);
        xradapter.setOnItemClickListener((v, i) -> {
            GED = new GEDialog(4, true, "系统", "是否要删除该指令模版");
            GED.setNagativeBt("取消", (v1) -> GED.dismiss());

            GED.setConfirmBt("确认", (v2) -> {
                int type= ReApp.instructInfos.get(i).getType();

                // Templates of types 0 to 3 are refused here, so they always remain in the list;
                // the dialog is dismissed in both branches.
                if(type==0||type==1||type==2||type==3){
                    ReApp.showToast("不能删除默认模板", ToastType.Info);
                }else {
                    ReApp.instructInfos.remove(i);
                    DBHelper.SetInstructInfo();

                    // Removing by index can shift or remove the entry the selected prompt index
                    // pointed at, so the index is reset before the event is posted, and receivers
                    // see 0.
                    ReApp.current_prompt_idx=0;
                    ReApp.eventPost(new BaseEvent(EventBusType.UpdateOrChangeInstructTemplateAndIdx,null));

                    // The position i was captured when the item was clicked, so the list must not
                    // change while the dialog is open for the right row to be removed and
                    // animated.
                    xradapter.notifyItemRemoved(i);
                }

                GED.dismiss();

            });

        });


        findViewById(R.id.add_instruct_template_bt).setOnClickListener((v) ->{
            String title=instruct_template_title_ed.getText().toString().trim();
            String content=instruct_template_content_ed.getText().toString().trim();

            // Both fields must be non-empty after trimming; otherwise only a toast is shown and
            // the fields keep their text.
            if(content.isEmpty()||title.isEmpty()){
                ReApp.showToast("请完善表单",ToastType.Info);
            }else {
                InstructInfo instructInfo=new InstructInfo();
                // New templates get type 11, which lies outside the protected 0 to 3 range, so
                // they can be deleted later.
                instructInfo.setType(11);
                instructInfo.setInstruct_title(title);
                instructInfo.setInstruct_content(content);

                ReApp.instructInfos.add(instructInfo);
                DBHelper.SetInstructInfo();

                ReApp.current_prompt_idx=0;
                ReApp.eventPost(new BaseEvent(EventBusType.UpdateOrChangeInstructTemplateAndIdx,null));

                // The new item sits at size minus one, read after the add.
                xradapter.notifyItemInserted(ReApp.instructInfos.size() - 1);

                instruct_template_title_ed.setText("");
                instruct_template_content_ed.setText("");
            }


        });

        // The listener returns true for every touch, so it consumes the whole gesture. Without
        // RECORD_AUDIO permission it only requests it, and the user must press again once it is
        // granted.
        findViewById(R.id.asr_bt).setOnTouchListener((v, ev) -> {
            // 检查是否已授权
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 如果未授权，则请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO);
            } else {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // The VIP and running-AI checks return before startY, the snapshot or
                        // recognition are set up, so nothing is recorded in those cases.
                        if (!ReApp.is_vip) {
                            ReApp.showToast("VIP功能已停用", ToastType.Info);
                            return true;
                        }

                        if (ReApp.is_llm_run) {
                            ReApp.showToast("AI正在运行", ToastType.Info);
                            return true;
                        }

                        asr_bt_tip_tv.setVisibility(View.VISIBLE);

                        startY = ev.getRawY();
                        audio_view.play();

                        // The snapshot must be taken before startAsr, because both the result
                        // events and the swipe cancel read these values instead of the field's
                        // live text.
                        ReApp.asrKtUtils.setLast_word(current_activate_ed_idx==0?instruct_template_title_ed.getText().toString():instruct_template_content_ed.getText().toString());
                        ReApp.asrKtUtils.setCurrent_content_idx(current_activate_ed_idx==0?instruct_template_title_ed.getSelectionStart():instruct_template_content_ed.getSelectionStart());

                        ReApp.asrKtUtils.startAsr(EventBusType.OnASRAddTemplateAcitivity);

                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        // The recorder is stopped only when is_vip holds, the same flag that gates
                        // the start in ACTION_DOWN.
                        if (ReApp.is_vip) {
                            asr_bt_tip_tv.setVisibility(View.GONE);
                            audio_view.stop();
                            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        float currentY = ev.getRawY();
                        float cancelThresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CANCEL_THRESHOLD_DP, getResources().getDisplayMetrics());

                        // This cancels once the finger has moved up past the threshold. For
                        // example, down at 1800 px and now at 1400 px gives 400 > 300 at density
                        // 3. The focused field is then reset to the snapshot with the cursor at
                        // its end, which discards any recognized text.
                        if (startY - currentY > cancelThresholdPx) {
                            asr_bt_tip_tv.setVisibility(View.GONE);
                            audio_view.stop();
                            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);

                            if(current_activate_ed_idx==0){
                                instruct_template_title_ed.setText(ReApp.asrKtUtils.getLast_word());
                                instruct_template_title_ed.setSelection(instruct_template_title_ed.length());
                            }else {
                                instruct_template_content_ed.setText(ReApp.asrKtUtils.getLast_word());
                                instruct_template_content_ed.setSelection(instruct_template_content_ed.length());
                            }
                        }
                        break;
                    }
                }
            }
            return true;
        });

        findViewById(R.id.clear_bt).setOnClickListener((v) ->{
            instruct_template_title_ed.setText("");
            instruct_template_content_ed.setText("");
        });

        // The toolbar item is passed as an icon resource and click listener pair; the click opens
        // a dialog explaining how instructions shape the AI output.
        AddCustomToolBarItem(new Object[]{R.drawable.svg_info, (View.OnClickListener) v -> {
            GED = new GEDialog(0, true, "Tip", "指令会直接影响AI模型的输出（准确性和相关性），通过精心构造指令内容，来获得预期的高质量答案");
            GED.setConfirmBt("了解", (v2) -> GED.dismiss());
        }});

        View rootView = getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getHeight();
                int keypadHeight = screenHeight - r.bottom;

                // Same keyboard test as in the hot-word screen: a hidden strip taller than 15% of
                // the root height counts as an open keyboard, and opt_lay slides down.
                if (keypadHeight > screenHeight * 0.15) {
                    Encapsulation.slideDown(opt_lay);
                } else {
                    Encapsulation.slideUp(opt_lay);
                }
            }
        });



    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object obj) {
        if(obj instanceof BaseEvent){
            BaseEvent event=(BaseEvent)obj;
            if(event.getEvent()== EventBusType.OnASRAddTemplateAcitivity){
                String words=(String)event.getObj();

                // Each event rebuilds the field from the snapshot taken at ACTION_DOWN, not from
                // its current text, so the latest words replace earlier partial results rather
                // than piling up.
                String ori=ReApp.asrKtUtils.getLast_word();
                int cursorPos=ReApp.asrKtUtils.getCurrent_content_idx();
                // Element 0 is used as the text before the cursor and element 1 as the text after
                // it. For example, if snapshot "abcd" with cursor 2 splits into "ab" and "cd",
                // words "XY" give "abXYcd" with the cursor at 4, just after the inserted words.
                String[] splitedWords= TextHelper.splitStringAtCursor(ori,cursorPos);

                String newText = splitedWords[0] + words; // 拼接前半部分和识别到的文字
                // The target field is chosen from current_activate_ed_idx when the event arrives,
                // not from the field that was focused when recording started.
                if(current_activate_ed_idx==0){
                    instruct_template_title_ed.setText(splitedWords[1].isEmpty()?newText:newText+splitedWords[1]); // 设置拼接后的文字
                    instruct_template_title_ed.setSelection(newText.length());
                }else {
                    instruct_template_content_ed.setText(splitedWords[1].isEmpty()?newText:newText+splitedWords[1]); // 设置拼接后的文字
                    instruct_template_content_ed.setSelection(newText.length());
                }


            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO) {
            // Only a denial is reported. A grant, or an empty result array from an interrupted
            // request, shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ReApp.showToast("权限被拒绝，无法使用语音转文字功能",ToastType.Err);
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object obj) {

    }
}
