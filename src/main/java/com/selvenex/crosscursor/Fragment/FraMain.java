/*
 * Main screen fragment that connects one shared text box (user_input_ed) to several tools. These
 * include hold-to-talk speech input, OCR and document-scan launchers, clipboard copy, sending text
 * or documents to a PC, and answering questions from a knowledge base or a language model. Most
 * shared state lives in static fields of ReApp, such as current_prompt_idx, asrKtUtils,
 * instructInfos, knowledgeInfos and executor, which the click handlers read and events update.
 * initView runs findView first, because every handler uses the views it binds. Speech results, OCR
 * results, template changes and service shutdown come back through onEventBusArrived, which
 * rewrites the text box and toggles the process button and the preview container.
 */
package com.selvenex.crosscursor.Fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.baidu.ai.edge.core.base.BaseException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.promeg.pinyinhelper.Pinyin;
import com.kyleduo.switchbutton.SwitchButton;
import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.WAVTranslation;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Activity.Function.IMHistoryActivity;
import com.selvenex.crosscursor.Activity.UserManage.AddInstructTemplate;
import com.selvenex.crosscursor.Activity.UserManage.AddKnowledge;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.DocScan.TakePhotoToScanByPose;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.OCR.TakePhotoToOCR;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Service.CrossCursorService;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * pro_bar, GED and xadapter are used below but not declared in this class, so they are inherited
 * from BaseFragment.
 */
public class FraMain extends BaseFragment {

    private ImageView asr_bt, process_bt, ki_img, kd_img;
    private ProgressBar asr_pro_bar;
    private TextView asr_action_tip_tv, instruct_content_tv, knowledge_content_tv;
    /**
     * Holds the raw screen Y, in pixels, of the finger at ASR touch-down. It is static, so all
     * instances of this fragment share one value. inMainActivity_ASRMove measures the upward slide
     * against it.
     */
    private static float startY;
    /**
     * Converted to pixels with the display density on every move event. For example, at density
     * 2.75 the threshold becomes 275 px.
     */
    private static final int CANCEL_THRESHOLD_DP = 100; // 上滑取消阈值(dp)
    /**
     * is_instant_mode mirrors mode_switch; when it is true, releasing the ASR button submits the
     * text right away. is_asr_running is true only between an accepted touch-down and the release,
     * the system cancel or the slide-up cancel, and it gates incoming ASR result events.
     */
    private boolean is_instant_mode = false, is_asr_running = false;
    private ListView instruct_lsv;
    private LinearLayout opt_lay;
    private LinearLayout k_container;
    private VoiceWaveView audio_view;
    private FrameLayout process_bt_wrap;
    private EditText user_input_ed;
    private SwitchButton mode_switch,voice_assistant_switch;
    /**
     * Kept in a field so onDestroyView can detach it from the activity's decor view, which
     * outlives this fragment's view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboard_listener;

    @Override
    public View setLayoutView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
         return inflate.inflate(R.layout.flay_main,null);
    }

    /**
     * 初始化视图布局
     */
    @Override
    public void initView(View itemView) {
        // Must come first: every setup call below reads view fields that findView assigns.
        findView(itemView);
        setupOCRBt(itemView);
        setupDocBt(itemView);
        setupChooseImgBt(itemView);
        setupCutBt(itemView);
        setupSendDocBt(itemView);
        setupASRBt();
        setupSendBt(itemView);
        setupSwitch();
        // setupInstructLsv reads instructInfos.get(0), so the template list needs at least one
        // entry by this point.
        setupInstructLsv();
        //八角宫格
        itemView.findViewById(R.id.add_instruct_short_bt).setOnClickListener(v ->{
            Encapsulation.MyIntent(AddInstructTemplate.class);
        });
        itemView.findViewById(R.id.add_knowledge_short_bt).setOnClickListener(v ->{
            Encapsulation.MyIntent(AddKnowledge.class);
        });
        itemView.findViewById(R.id.im_history_short_bt).setOnClickListener(v ->{
            Encapsulation.MyIntent(IMHistoryActivity.class);
        });
        // Binds the process button's click; the button itself stays hidden until a template other
        // than index 0 is selected.
        setupAIAssistBt();
        itemView.findViewById(R.id.audio_trans_bt).setOnClickListener(v ->{
            // Same VIP gate as the other tool buttons: a toast is shown and nothing is opened.
            if(!ReApp.is_vip){
                ReApp.showToast("VIP功能已停用",ToastType.Info);
                return;
            }
            Encapsulation.MyIntent(WAVTranslation.class);
        });
    }

    private void findView(View itemView){
        opt_lay = itemView.findViewById(R.id.opt_lay);
        asr_pro_bar = itemView.findViewById(R.id.asr_pro_bar);
        asr_bt = itemView.findViewById(R.id.asr_bt);
        asr_action_tip_tv = itemView.findViewById(R.id.asr_action_tip_tv);
        process_bt = itemView.findViewById(R.id.process_bt);
        process_bt_wrap = itemView.findViewById(R.id.process_bt_wrap);
        instruct_content_tv = itemView.findViewById(R.id.instruct_content_tv);
        mode_switch = itemView.findViewById(R.id.switch_bt1);
        voice_assistant_switch = itemView.findViewById(R.id.switch_bt2);
        instruct_lsv = itemView.findViewById(R.id.instruct_lsv);
        audio_view = itemView.findViewById(R.id.audio_view);
        k_container = itemView.findViewById(R.id.k_container);
        kd_img = itemView.findViewById(R.id.kd_img);
        ki_img = itemView.findViewById(R.id.ki_img);
        knowledge_content_tv = itemView.findViewById(R.id.knowledge_content_tv);

        user_input_ed = itemView.findViewById(R.id.user_input_ed);
        user_input_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //检测文档路径
                if(ReApp.current_prompt_idx == 1){
                    String fp=s.toString().trim();
                    if(!isContainerShow(fp))k_container.setVisibility(View.GONE);
                }
            }
        });

        //清除AI助手框
        itemView.findViewById(R.id.ai_assist_clear_bt).setOnClickListener(v -> {
            user_input_ed.setText("");
        });

        //限制文字数量
        Encapsulation.SetUpCharWatcher(user_input_ed, itemView.findViewById(R.id.ai_assist_remain_char_tv), 1000);

        //检测键盘升起和下降
        View rootView = getActivity().getWindow().getDecorView();
        keyboard_listener = () -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            // Example: with a screen height of 2400 and a visible bottom of 1500, the gap is 900,
            // which is more than 360, so the keyboard is treated as open and the options panel
            // slides down. A bottom of 2300 gives 100 and slides the panel up. This runs on every
            // global layout pass.
            if (screenHeight - r.bottom > screenHeight * 0.15) { // 键盘高度超过屏幕15%，认为键盘弹出
                Encapsulation.slideDown(opt_lay);
            } else {
                Encapsulation.slideUp(opt_lay);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboard_listener);
    }

    private void setupOCRBt(View itemView){
        itemView.findViewById(R.id.oct_bt).setOnClickListener(v -> {
            if(!ReApp.is_vip){
                ReApp.showToast("VIP功能已停用",ToastType.Info);
                return;
            }
            // The first missing permission requests the whole list and stops here. The grant
            // result arrives in onRequestPermissionsResult under REQUEST_PERMISSION_CODE_OCR,
            // which loads the model and opens OCR itself.
            for (String str : Constant.ocr_scan_permissions) {
                if (PermissionChecker.checkSelfPermission(getActivity(), str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(Constant.ocr_scan_permissions, Constant.REQUEST_PERMISSION_CODE_OCR);
                    return;
                }
            }
            // The OCR model is loaded once on a single-thread executor while the progress bar
            // shows. If InitOCRModel throws, an error is shown and TakePhotoToOCR is not
            // opened.
            if(ReApp.OcrManager == null){
                // Created lazily and shared with the document-scan and permission-result paths, so
                // model loads queue one after another on the same thread.
                if(ReApp.executor == null) ReApp.executor = Executors.newSingleThreadExecutor();
                ReApp.executor.execute(()->{
                    // The load runs off the main thread, so every view change is posted back with
                    // runOnUiThread.
                    getActivity().runOnUiThread(()->{
                        pro_bar.setVisibility(View.VISIBLE);
                    });
                    try {
                        ReApp.InitOCRModel();
                    } catch (BaseException e) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(()->{
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast("OCR模型初始化失败", ToastType.Err);
                        });
                        return;
                    }
                    getActivity().runOnUiThread(()->{
                        pro_bar.setVisibility(View.GONE);
                        Encapsulation.MyIntent(TakePhotoToOCR.class);
                    });
                });
            }else{
                Encapsulation.MyIntent(TakePhotoToOCR.class);
            }
        });
    }

    private void setupChooseImgBt(View itemView){
        itemView.findViewById(R.id.img_bt).setOnClickListener(v -> {
            if(!ReApp.is_vip){
                ReApp.showToast("VIP功能已停用",ToastType.Info);
                return;
            }
            for (String str : Constant.pickup_img_permissions) {
                if (PermissionChecker.checkSelfPermission(getActivity(), str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(Constant.pickup_img_permissions, Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                    return;
                }
            }
            FileHelper.SelectImg(1);
        });
    }

    private void setupCutBt(View itemView){
        itemView.findViewById(R.id.cut_bt).setOnClickListener(v ->{
            // The text is trimmed, so surrounding spaces never reach the clipboard or the
            // file-path check.
            String res = user_input_ed.getText().toString().trim();
            if(res.isEmpty()){//空
                return;
            }
            // The whole string must end in one of these lowercase extensions; "docx?" matches both
            // doc and docx. For example, "/sdcard/a.PDF" does not match and is copied as plain
            // text.
            if(res.matches(".*\\.(jpg|jpeg|png|gif|docx?|xlsx?|pptx?|pdf)$")) {//文件路径
                File file = new File(res);
                if(!file.exists()){
                    ReApp.showToast("目标文件不存在",ToastType.Err);
                    return;
                }
                ClipData clipData;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    Uri uri = Encapsulation.getUriFromFile(file);
                    // 创建 ClipData 对象，设置为文件类型
                    clipData = ClipData.newUri(ReApp.c.getContentResolver(), "media",uri);
                }else {// 根据API级别使用相应的 URI
                    Uri uri = Uri.fromFile(file);
                    clipData = ClipData.newUri(ReApp.c.getContentResolver(), "media", uri);
                }
                // 写入剪切板
                ReApp.clipboard.setPrimaryClip(clipData);
                ReApp.showToast("文件已复制到剪切板",ToastType.Suc);
            }else{//文本
                ClipData clipData = ClipData.newPlainText("edtext", res);
                // 将 ClipData 设置到 ClipboardManager 中
                ReApp.clipboard.setPrimaryClip(clipData);
                ReApp.showToast("文字已复制到剪切板",ToastType.Suc);
            }
            //清空输入框
            user_input_ed.setText("");
        });
    }

    private void setupASRBt(){
        // If the speech model has already finished loading, the button shows at once; otherwise
        // the InitASRModel event reveals it later.
        if(ReApp.asrKtUtils != null && ReApp.asrKtUtils.is_init_finish()){
            asr_pro_bar.setVisibility(View.GONE);
            asr_bt.setVisibility(View.VISIBLE);
        }
        //语音转文字按钮
        asr_bt.setOnTouchListener((v, event) -> {
            //检测麦克风权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO);
                return true;
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: // 手指按下
                    inMainActivity_ASRDown(event);
                    return true;
                case MotionEvent.ACTION_UP: // 手指离开
                    inMainActivity_ASRUp();
                    return true;
                case MotionEvent.ACTION_MOVE: // 手指移动，检测上滑取消
                    inMainActivity_ASRMove(event);
                    return true;
                // Stops recording but keeps whatever text has been recognized so far, unlike the
                // slide-up cancel, which restores the earlier snapshot.
                case MotionEvent.ACTION_CANCEL: // 手势被系统取消
                    if(is_asr_running){
                        asr_action_tip_tv.setVisibility(View.GONE);
                        is_asr_running = false;
                        audio_view.stop();
                        ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                    }
                    return true;
            }
            return true;
        });
    }

    /**
     * Refused when the user is not VIP or an LLM request is running. Otherwise it snapshots the
     * current text and cursor into asrKtUtils. The snapshot is used to splice recognized text in
     * at the cursor (see OnASRMainAcitivity) and to restore the box on a slide-up cancel.
     */
    private void inMainActivity_ASRDown(MotionEvent event){
        if(!ReApp.is_vip){
            ReApp.showToast("VIP功能已停用",ToastType.Info);
            return;
        }
        if(ReApp.is_llm_run){
            ReApp.showToast("AI正在运行",ToastType.Info);
            return;
        }
        asr_action_tip_tv.setVisibility(View.VISIBLE);
        startY = event.getRawY(); // 记录初始触摸点的Y坐标
        is_asr_running = true;
        audio_view.play();
        ReApp.asrKtUtils.setLast_word(user_input_ed.getText().toString());
        ReApp.asrKtUtils.setCurrent_content_idx(user_input_ed.getSelectionStart());
        ReApp.asrKtUtils.startAsr(EventBusType.OnASRMainAcitivity);
    }

    private void inMainActivity_ASRUp(){
        // A slide-up cancel has already cleared is_asr_running, so the following finger-up does
        // nothing and instant mode does not submit.
        if(!ReApp.is_vip || !is_asr_running)return;
        asr_action_tip_tv.setVisibility(View.GONE);
        is_asr_running = false;
        audio_view.stop();
        // 停止录音
        ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
        if(is_instant_mode){
            String question = user_input_ed.getText().toString().trim();
            if(!question.isEmpty()){
                // In instant mode, the recognized text goes straight through the same routing as
                // the process button.
                mainui_analyze_question(question);
            }
        }
    }

    private void inMainActivity_ASRMove(MotionEvent event){
        float currentY = event.getRawY();
        // 将dp转换为像素值
        float thresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
              CANCEL_THRESHOLD_DP, getActivity().getResources().getDisplayMetrics());
        // This difference is positive when the finger moves up. For example, a start of 1800 and a
        // current Y of 1500 give 300, which is more than 275 px, so the recording is cancelled.
        if (startY - currentY > thresholdPx) {
            // 上滑超过阈值，取消
            asr_action_tip_tv.setVisibility(View.GONE);
            // 取消录音或取消转文字
            is_asr_running = false;
            audio_view.stop();
            // 停止录音
            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
            // Restores the text as it was at touch-down and puts the cursor at its end.
            user_input_ed.setText(ReApp.asrKtUtils.getLast_word());
            user_input_ed.setSelection(user_input_ed.getText().toString().length());
        }
    }

    private void mainui_analyze_question(String question){
        // Routing by current_prompt_idx: index 0 sends the text to the PC, index 1 searches the
        // knowledge base, and any other index uses that template's content as the LLM prompt.
        if(ReApp.current_prompt_idx == 0){
            Encapsulation.sendTxt2pc(question, new SendX2PC() {
                @Override
                public void onSuc(String ok) {
                    ReApp.showToast(ok,ToastType.Suc);
                    user_input_ed.setText("");
                }
                @Override
                public void onErr(String err) {
                    ReApp.showToast(err,ToastType.Info);
                }
            });
        }else if(ReApp.current_prompt_idx == 1){
            //从知识库中查找答案
            String question2pinyin = Pinyin.toPinyin(question, " ");
            String k_title = null, information = null;
            // Three tests per entry: literal substring, all-words containment, and pinyin
            // substring. The first matching entry in list order wins, and its content replaces the
            // text box.
            for (KnowledgeInfo i : ReApp.knowledgeInfos) {
                if (question.contains(i.getKnowledge_title()) || Encapsulation.isAskContainsAllWords(question, i.getKnowledge_title())
                   || question2pinyin.contains(Pinyin.toPinyin(i.getKnowledge_title()," "))) {
                    k_title = i.getKnowledge_title();
                    information = i.getKnowledge_content();
                    break;
                }
            }
            if (k_title != null){
                user_input_ed.setText(information);
                user_input_ed.setSelection(user_input_ed.length());
            }else{
                //使用向量检索算法
                new Thread(()->{
                    KnowledgeInfo res = ReApp.asrKtUtils.findMostSimilarKnowledgeBlocking(question);
                    getActivity().runOnUiThread(()->{
                        if(res == null) {
                            String askstr = "请提供详细、准确且具有实用价值的回答";
                            mainui_ask_llm(question,askstr);
                        }else {
                            user_input_ed.setText(res.getKnowledge_content());
                            user_input_ed.setSelection(user_input_ed.length());
                        }
                    });
                }).start();
            }
        }else{//大模型回答
            // Indexes instructInfos by the selected position; indexes 0 and 1 never reach this
            // branch.
            String ask = ReApp.instructInfos.get(ReApp.current_prompt_idx).getInstruct_content();
            mainui_ask_llm(question,ask);
        }
    }

    private void mainui_ask_llm(String question,String ask){
        k_container.setVisibility(View.GONE);
        // The quota is checked before any UI is locked. Even if it fails, the preview container
        // has already been hidden.
        if(ReApp.LUInfo.getTokens() <= 0){
            ReApp.showToast("AI辅助额度不足", ToastType.Info);
            return;
        }
        // The launch button is locked for the whole stream and unlocked only by the completion or
        // error callback.
        process_bt.setImageResource(R.drawable.img_launch_1);
        process_bt.setClickable(false);
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.AskLLMByStream(question, ask, res -> getActivity().runOnUiThread(()->{
            if(pro_bar.getVisibility() == View.VISIBLE)pro_bar.setVisibility(View.GONE);
            // Each streamed callback replaces the whole text box, so the box shows only the latest
            // value passed in.
            user_input_ed.setText(res);
            user_input_ed.setSelection(user_input_ed.getText().toString().length());
        }), msg -> getActivity().runOnUiThread(()->{
            process_bt.setImageResource(R.drawable.img_launch);
            process_bt.setClickable(true);
            // Consumption is counted as the character length of the final text box, then saved
            // through DBHelper. For example, a 350-character answer adds 350.
            ReApp.current_launch_tokens_consume += user_input_ed.getText().toString().length();
            DBHelper.SetResourceConsume();
        }), err -> getActivity().runOnUiThread(()->{
            if(pro_bar.getVisibility() == View.VISIBLE)pro_bar.setVisibility(View.GONE);
            process_bt.setImageResource(R.drawable.img_launch);
            process_bt.setClickable(true);
            ReApp.showToast("异常 ErrCode:AI5", ToastType.Err);
        }));
    }

    private void setupSendBt(View itemView){
        itemView.findViewById(R.id.send_bt).setOnClickListener(v -> {
            String context = user_input_ed.getText().toString().trim();
            if(context.isEmpty())return;
            // The offline check comes before the box is cleared, so text typed while the PC is
            // offline is kept.
            if(!ReApp.is_pc_onlie){
                ReApp.showToast("PC端离线",ToastType.Info);
                return;
            }
            // Cleared before the send starts; the callbacks only show toasts.
            user_input_ed.setText("");
            // Knowledge mode sends through SendMultiContent2PC with an empty second argument;
            // every other mode sends plain text.
            if(ReApp.current_prompt_idx == 1){
                Encapsulation.SendMultiContent2PC(context, "", new SendX2PC() {
                    @Override
                    public void onSuc(String ok) {
                        ReApp.showToast(ok,ToastType.Suc);
                    }
                    @Override
                    public void onErr(String err) {
                        ReApp.showToast(err,ToastType.Info);
                    }
                });
            }else{//发送到PC端
                Encapsulation.sendTxt2pc(context, new SendX2PC() {
                    @Override
                    public void onSuc(String ok) {
                        ReApp.showToast(ok,ToastType.Suc);
                    }
                    @Override
                    public void onErr(String err) {
                        ReApp.showToast(err,ToastType.Info);
                    }
                });
            }
        });
    }

    private void setupSwitch(){
        mode_switch.setChecked(false);
        mode_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            is_instant_mode = isChecked;
        });

        voice_assistant_switch.setChecked(false);
        voice_assistant_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each failed precondition sets the switch back to false. That fires this listener
            // again with isChecked false, and the else branch does nothing unless
            // isServiceBackground is set.
            if(isChecked) {
                //检测麦克风权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO);
                    voice_assistant_switch.setChecked(false);
                    return;
                }
                //检查悬浮窗权限
                if (!Settings.canDrawOverlays(getActivity())) {
                    // The confirm button unchecks the switch and opens the overlay-permission
                    // settings page for this package.
                    GED = new GEDialog(0,false,"系统","该功能的正常运行需要悬浮窗授权");
                    GED.setConfirmBt("去授权", v->{
                        GED.dismiss();
                        voice_assistant_switch.setChecked(false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    });
                    voice_assistant_switch.setChecked(false);
                    return;
                }
                if(!ReApp.is_vip){
                    ReApp.showToast("VIP功能已停用",ToastType.Info);
                    voice_assistant_switch.setChecked(false);
                    return;
                }
                if(!ReApp.asrKtUtils.is_init_finish()){
                    ReApp.showToast("模型正在初始化",ToastType.Info);
                    voice_assistant_switch.setChecked(false);
                    return;
                }
                // On success it forces knowledge mode (index 1), broadcasts the change so the list
                // and labels refresh, and both starts and binds CrossCursorService. A started
                // service keeps running after unbinding until stopService is called.
                ReApp.isServiceBackground = true;
                ReApp.current_prompt_idx = 1;//切换为知识库模式
                ReApp.eventPost(new BaseEvent(EventBusType.UpdateOrChangeInstructTemplateAndIdx,null));
                Intent ccs_intent = new Intent(getActivity(), CrossCursorService.class);
                getActivity().startService(ccs_intent);
                getActivity().bindService(ccs_intent,ReApp.serviceConnection,Context.BIND_AUTO_CREATE);
            }else{
                // The flag guard matters: unbindService throws IllegalArgumentException for a
                // connection that was never bound, for example after a failed precondition
                // unchecks the switch.
                if(ReApp.isServiceBackground){
                    ReApp.isServiceBackground = false;
                    getActivity().unbindService(ReApp.serviceConnection);
                    getActivity().stopService(new Intent(getActivity(), CrossCursorService.class));
                }
            }
        });
    }

    private void setupInstructLsv(){
        // The adapter wraps the shared instructInfos list, so a list position maps directly to
        // current_prompt_idx.
        xadapter = new GEListAdapter(ReApp.instructInfos, "InstructInfo");
        instruct_lsv.setAdapter(xadapter);
        instruct_lsv.setOnItemClickListener((parent, view, position, id) -> {
            // Only the index is stored here. The visible update happens when this fragment
            // receives the broadcast in onEventBusArrived.
            ReApp.current_prompt_idx = position;
            ReApp.eventPost(new BaseEvent(EventBusType.UpdateOrChangeInstructTemplateAndIdx,null));
        });
        //设置指令
        instruct_content_tv.setText(ReApp.instructInfos.get(0).getInstruct_content());
        process_bt.setVisibility(View.GONE);
        process_bt_wrap.setVisibility(View.GONE);
    }

    private void setupAIAssistBt(){
        process_bt.setOnClickListener(v -> {
            String question = user_input_ed.getText().toString().trim();
            if(question.isEmpty())return;
            mainui_analyze_question(question);
        });
    }

    /**
     * Returns true only for an existing file with a document or image extension, after filling the
     * preview. A matching extension with a missing file returns false without touching the
     * container, so callers hide it themselves.
     */
    private boolean isContainerShow(String fp){
        if (fp.matches(".*\\.(docx?|xlsx?|pptx?|pdf)$")) {
            if(new File(fp).exists()){
                //显示 K_container
                k_container.setVisibility(View.VISIBLE);
                knowledge_content_tv.setVisibility(View.VISIBLE);
                knowledge_content_tv.setMaxLines(1);
                // Shows at most the last 20 characters. For example,
                // "/storage/emulated/0/Download/report.docx" is shown as "Download/report.docx".
                knowledge_content_tv.setText(fp.length() <= 20 ? fp : fp.substring(fp.length() - 20));
                knowledge_content_tv.setOnClickListener(v1 ->{
                    Encapsulation.openWpsDocument(getContext(),fp);
                });
                ki_img.setVisibility(View.GONE);
                kd_img.setVisibility(View.VISIBLE);
                // The outer regex already limits the path to these extensions, so one of the
                // branches always sets the icon.
                if(fp.endsWith(".docx") || fp.endsWith(".doc")){
                    kd_img.setImageResource(R.drawable.img_word);
                }else if(fp.endsWith(".xls") || fp.endsWith(".xlsx")){
                    kd_img.setImageResource(R.drawable.img_xls);
                }else if(fp.endsWith(".ppt") || fp.endsWith(".pptx")){
                    kd_img.setImageResource(R.drawable.img_ppt);
                }else if(fp.endsWith(".pdf")){
                    kd_img.setImageResource(R.drawable.img_pdf);
                }
                return true;
            }else{
                return false;
            }
        }else if(fp.matches(".*\\.(jpg|jpeg|png|gif)$")){
            if(new File(fp).exists()){
                //显示 K_container
                k_container.setVisibility(View.VISIBLE);
                knowledge_content_tv.setVisibility(View.GONE);
                //加载图片
                ki_img.setVisibility(View.VISIBLE);
                // Loads the image straight from the file path, scaled to fit, with a cross-fade.
                Glide.with(getContext())
                        .load(fp)
                        .fitCenter()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ki_img);
                kd_img.setVisibility(View.GONE);
                return true;
            }else{
                return false;
            }
        }else{
            //隐藏 K_container
            if(k_container.getVisibility() != View.GONE)k_container.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    public void lazyDataLoad() {

    }

    @Override
    public void onDestroyView() {
        // Removes the layout listener from the decor view so it no longer runs against this
        // fragment's views once they are gone.
        if(keyboard_listener != null && getActivity() != null){
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboard_listener);
            keyboard_listener = null;
        }
        super.onDestroyView();
    }

    private void setupDocBt(View itemView){
        itemView.findViewById(R.id.scan_bt).setOnClickListener(v -> {
            if(!ReApp.is_vip){
                ReApp.showToast("VIP功能已停用",ToastType.Info);
                return;
            }
            // Uses the same permission list as OCR but its own request code, so the grant result
            // opens the document scan rather than OCR.
            for (String str : Constant.ocr_scan_permissions) {
                if (PermissionChecker.checkSelfPermission(getActivity(), str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(Constant.ocr_scan_permissions, Constant.REQUEST_PERMISSION_CODE_DOC_SCAN);
                    return;
                }
            }
            openDocScan();
        });
    }

    /**
     * Opens the document scan. It is set up by InitDocScan followed by initOpenCV, and only while
     * ReApp.yolo is null.
     */
    private void openDocScan(){
        if(ReApp.yolo == null){
            if(ReApp.executor == null) ReApp.executor = Executors.newSingleThreadExecutor();
            ReApp.executor.execute(()->{
                getActivity().runOnUiThread(()->{
                    pro_bar.setVisibility(View.VISIBLE);
                });
                try {
                    ReApp.InitDocScan();
                } catch (IOException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(()->{
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("文档扫描模型加载失败", ToastType.Err);
                    });
                    return;
                }
                // Runs only after InitDocScan succeeds; an IOException returns before this step.
                ReApp.initOpenCV();
                getActivity().runOnUiThread(()->{
                    pro_bar.setVisibility(View.GONE);
                    Encapsulation.MyIntent(TakePhotoToScanByPose.class);
                });
            });
        }else{
            Encapsulation.MyIntent(TakePhotoToScanByPose.class);
        }
    }

    private void setupSendDocBt(View itemView){
        itemView.findViewById(R.id.doc_bt).setOnClickListener(v -> {
            if(!ReApp.is_vip){
                ReApp.showToast("VIP功能已停用",ToastType.Info);
                return;
            }
            // Request code 3 is matched in onActivityResult to send the chosen file.
            startActivityForResult(new Intent(getActivity(), ChooseFileActivity.class), 3);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a result delivers no data, so nothing is sent.
        if(null == data)return;
        switch (requestCode){
            case 3:{
                // The path comes from the "wps_file_path" extra and is sent with the label "手机文档".
                String fp = data.getStringExtra("wps_file_path");
                Encapsulation.sendDoc2pc(fp, "手机文档", new SendX2PC() {
                    @Override
                    public void onSuc(String ok) {
                        ReApp.showToast(ok,ToastType.Suc);
                    }
                    @Override
                    public void onErr(String err) {
                        ReApp.showToast(err,ToastType.Info);
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onVisibleToUser() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.REQUEST_PERMISSION_CODE_OCR://ocr
                // Only grantResults[0] is checked, so for a permission list only the first
                // permission decides. This branch loads the OCR model and opens OCR in the same
                // way as the button's first-load path.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(ReApp.executor == null) ReApp.executor = Executors.newSingleThreadExecutor();
                    ReApp.executor.execute(()->{
                        getActivity().runOnUiThread(()->{
                            pro_bar.setVisibility(View.VISIBLE);
                        });
                        try {
                            ReApp.InitOCRModel();
                        } catch (BaseException e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(()->{
                                pro_bar.setVisibility(View.GONE);
                                ReApp.showToast("OCR模型初始化失败", ToastType.Err);
                            });
                            return;
                        }
                        getActivity().runOnUiThread(()->{
                            pro_bar.setVisibility(View.GONE);
                            Encapsulation.MyIntent(TakePhotoToOCR.class);
                        });
                    });
                } else {
                    ReApp.showToast("权限被拒绝，无法使用OCR功能", ToastType.Err);
                }
                break;
            case Constant.REQUEST_PERMISSION_CODE_DOC_SCAN://文档扫描
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openDocScan();
                } else {
                    ReApp.showToast("权限被拒绝，无法使用文档扫描功能", ToastType.Err);
                }
                break;
            case Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO://录音
                // A grant does nothing further; the user presses the button again. An empty result
                // array, from an interrupted request, shows no toast either.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ReApp.showToast("权限被拒绝，无法使用语音转文字功能", ToastType.Err);
                }
                break;
            case Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG://读取相册
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the button's image-picking action once access is granted.
                    FileHelper.SelectImg(1);
                } else {
                    ReApp.showToast("权限被拒绝，无法读取本地相册", ToastType.Err);
                }
                break;
        }
    }

    @Override
    public void onEventBusArrived(Object event) {
        if(event instanceof BaseEvent){
            BaseEvent e = (BaseEvent)event;
            switch(e.getEvent()){
                case OnASRMainAcitivity:{//Main
                    // Results that arrive after release or cancel are ignored, so late recognition
                    // output cannot overwrite the box.
                    if(is_asr_running){
                        String vt = (String) e.getObj();
                        // strs[0] goes before the recognized text and strs[1] after it. For
                        // example, with the parts "ab" and "cd" and a recognized "X", the box
                        // becomes "abXcd" with the cursor at 3, just after the inserted text.
                        String[] strs = TextHelper.splitStringAtCursor(ReApp.asrKtUtils.getLast_word(), ReApp.asrKtUtils.getCurrent_content_idx());
                        vt = strs[0]+vt;
                        user_input_ed.setText(strs[1].isEmpty() ? vt : vt + strs[1]);
                        user_input_ed.setSelection(vt.length());
                    }
                }
                break;
                case OCRResult:{
                    // Appends the OCR text to the trimmed current contents and moves the cursor to
                    // the end.
                    String str = user_input_ed.getText().toString().trim();
                    str += e.getObj();
                    user_input_ed.setText(str);
                    user_input_ed.setSelection(user_input_ed.getText().toString().length());
                }
                break;
                case CloseService:{
                    // If the switch was on, unchecking it fires its listener, which unbinds the
                    // service and clears the flag, so the block below is then skipped. If the
                    // switch was already off, the block below does the shutdown.
                    voice_assistant_switch.setChecked(false);
                    if(ReApp.isServiceBackground){
                        ReApp.isServiceBackground = false;
                        getActivity().unbindService(ReApp.serviceConnection);
                        getActivity().stopService(new Intent(getActivity(), CrossCursorService.class));
                    }
                }
                break;
                case UpdateOrChangeInstructTemplateAndIdx:{
                    xadapter.notifyDataSetChanged();
                    Encapsulation.animateTextChange(instruct_content_tv, ReApp.instructInfos.get(ReApp.current_prompt_idx).getInstruct_content());
                    // The process button and its wrapper are hidden only in mode 0, where text is
                    // sent directly.
                    process_bt.setVisibility(ReApp.current_prompt_idx == 0 ? View.GONE : View.VISIBLE);
                    process_bt_wrap.setVisibility(ReApp.current_prompt_idx == 0 ? View.GONE : View.VISIBLE);
                    // The container stays visible only in knowledge mode with an existing file
                    // path in the box; in other modes the short-circuit skips isContainerShow.
                    if(ReApp.current_prompt_idx != 1 || !isContainerShow(user_input_ed.getText().toString())){
                        k_container.setVisibility(View.GONE);//设置为不可见
                    }
                }
                break;
                case InitASRModel:{
                    // Sent once the speech model finishes loading; this replaces the progress
                    // indicator with the usable button.
                    asr_bt.setEnabled(true);
                    asr_bt.setVisibility(View.VISIBLE);
                    asr_pro_bar.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
