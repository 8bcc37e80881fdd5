/*
 * Lets the user build a local knowledge list of title/content pairs, typed or dictated. The
 * content can also be the path of a picked document or image. Entries live in the shared
 * ReApp.knowledgeInfos list, and each title added here also goes into ReApp.hotwords. Every change
 * to that list is followed by DBHelper.SetKnowledgeInfo, plus DBHelper.SetHotwords where hotwords
 * change, and then filterData or updateDatas so the grid shows it. Dictation targets whichever
 * field last had focus: the touch handler saves that field's text and cursor, and
 * onEventBusArrived splices each result back in at that cursor. Toolbar actions upload a copy of
 * the list and its attached files to the server, or merge the server copy into the list by title.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.KnBack;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.selvenex.crosscursor.Widget.SearchBar.ClearEditText;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class AddKnowledge extends BaseActivity {
    /**
     * Raw screen Y of the last ACTION_DOWN on the dictation button, which ACTION_MOVE compares
     * against to detect an upward swipe. Because it is static, every instance of this activity
     * shares it.
     */
    private static float startY;
    private static final int CANCEL_THRESHOLD_DP=100; //滑动取消阈值
    private TextView asr_bt_tip_tv,no_file_tip_tv;
    private LinearLayout opt_lay;
    private VoiceWaveView audio_view;
    private EditText add_knowledge_title_ed;
    private EditText knowledge_content_ed;
    private int current_activate_ed_idx=0;  //0:add_knowledge_title_ed ; 1:knowledge_content_ed;
    public AddKnowledge() {
        super("增加知识");
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_add_knowledge;}

    @Override
    protected void initChildView() {
        no_file_tip_tv=findViewById(R.id.no_file_tip_tv);
        asr_bt_tip_tv=findViewById(R.id.asr_action_tip_tv);
        opt_lay=findViewById(R.id.opt_lay);
        /*知识lsv初始化*/
        xrlsv=findViewById(R.id.knowledge_rlsv);
        // Two-column vertical staggered grid, so cards of different heights pack into two columns.
        xrlsv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // The adapter starts on the shared list itself, and the search filter may later replace
        // it with a filtered list.
        xradapter=new GERecycleListAdapter(ReApp.knowledgeInfos,"KnowledgeInfo");
        xrlsv.setAdapter(xradapter);
        /*波形视图*/
        audio_view=findViewById(R.id.audio_view);
        /*增加知识标题输入框*/
        add_knowledge_title_ed=findViewById(R.id.add_knowledge_title_ed);
        // Focus decides which field dictation reads from and writes into. Losing focus leaves the
        // index unchanged, so the last focused field stays the target.
        add_knowledge_title_ed.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                current_activate_ed_idx=0;
            }
        });
        /*增加知识内容输入框*/
        knowledge_content_ed=findViewById(R.id.knowledge_content_ed);
        knowledge_content_ed.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                current_activate_ed_idx=1;
            }
        });
        /*选择文件*/
        findViewById(R.id.add_doc_bt).setOnClickListener(view -> {
            // Both the file and image buttons stop here unless ReApp.is_vip is set, and the toast
            // replaces the action entirely.
            if (!ReApp.is_vip) {
                ReApp.showToast("VIP功能已停用", ToastType.Info);
                return;
            }
            Intent intent=new Intent(AddKnowledge.this, ChooseFileActivity.class);
            // Request code 3 is matched in onActivityResult, which reads the chosen path from the
            // "wps_file_path" extra into the content field.
            startActivityForResult(intent,3);
        });
        /*选择图片*/
        findViewById(R.id.add_img_bt).setOnClickListener(view -> {
            if (!ReApp.is_vip) {
                ReApp.showToast("VIP功能已停用", ToastType.Info);
                return;
            }
            // If any one image permission is missing, all of them are requested and the handler
            // returns. onRequestPermissionsResult does not handle this request code, so after a
            // grant the user taps again to open the picker.
            for (String permission : Constant.pickup_img_permissions) {
                if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // 请求权限
                    ActivityCompat.requestPermissions(this, Constant.pickup_img_permissions, Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                    return;
                }
            }
            FileHelper.SelectImg(1);
        });
        /*添加文本按钮*/
        findViewById(R.id.add_knowledge_bt).setOnClickListener(view -> {
            String add_knowledge_title=add_knowledge_title_ed.getText().toString().trim();
            String knowledge_content=knowledge_content_ed.getText().toString().trim();
            // Both fields are trimmed first, so whitespace-only input counts as empty and nothing
            // is stored.
            if (add_knowledge_title.isEmpty()|| knowledge_content.isEmpty()) {
                ReApp.showToast("请完善表单",ToastType.Info);
                return;
            }
            KnowledgeInfo knowledgeInfo=new KnowledgeInfo();
            knowledgeInfo.setKnowledge_title(add_knowledge_title);
            knowledgeInfo.setKnowledge_content(knowledge_content);
            // The entry is added to the list before the current search filter is reapplied, so
            // the view picks it up. The title also becomes a hotword. Titles are not de-duplicated here,
            // unlike the download merge below.
            ReApp.knowledgeInfos.add(knowledgeInfo);
            DBHelper.SetKnowledgeInfo();
            /*热词添加*/
            ReApp.hotwords.add(add_knowledge_title);
            DBHelper.SetHotwords();
            // Reads the search box directly so the refreshed grid keeps the user's current filter.
            // An empty search shows the whole list.
            filterData(((ClearEditText) findViewById(R.id.kn_search_ed)).getText().toString());
            add_knowledge_title_ed.setText("");
            knowledge_content_ed.setText("");
        });
        /*发送语音按钮*/
        findViewById(R.id.asr_bt).setOnTouchListener((view, event) -> {
            // The permission check runs on every touch event. While audio permission is missing,
            // each event only re-requests it and nothing is recorded, and the event is still
            // consumed by the return true below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO);
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On press, the VIP check comes first and the is_llm_run check second. If
                        // either blocks, no recording starts and the hint stays hidden.
                        if (!ReApp.is_vip) {
                            ReApp.showToast("VIP功能已停用", ToastType.Info);
                        } else if (ReApp.is_llm_run) {
                            ReApp.showToast("AI正在运行", ToastType.Info);
                        } else {
                            asr_bt_tip_tv.setVisibility(View.VISIBLE);
                            startY = event.getRawY();
                            audio_view.play();
                            /*语音识别*/
                            if (current_activate_ed_idx==0) {
                                ReApp.asrKtUtils.setLast_word(add_knowledge_title_ed.getText().toString());
                                ReApp.asrKtUtils.setCurrent_content_idx(add_knowledge_title_ed.getSelectionStart());
                            }
                            else{
                                ReApp.asrKtUtils.setLast_word(knowledge_content_ed.getText().toString());
                                ReApp.asrKtUtils.setCurrent_content_idx(knowledge_content_ed.getSelectionStart());
                            }
                            // Results arrive as BaseEvents of this type and are handled in
                            // onEventBusArrived.
                            ReApp.asrKtUtils.startAsr(EventBusType.OnASRAddKnowledgeAcitivity);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release and cancel hide the hint, stop the wave view and end recording.
                        // When is_vip is false nothing was started, so this branch does nothing.
                        if (ReApp.is_vip) {
                            asr_bt_tip_tv.setVisibility(View.GONE);
                            audio_view.stop();
                            /*停止录音 + 识别*/
                            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentY = event.getRawY();
                        // Converts the 100 dp threshold to pixels for the current screen. At
                        // density 3.0, for example, it is 300 px.
                        float cancelThresholdPx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                CANCEL_THRESHOLD_DP,
                                getResources().getDisplayMetrics()
                        );
                        // Raw Y grows downward, so startY - currentY is the upward distance. For
                        // example, pressing at 1500 and moving to 1150 gives 350 > 300 and
                        // cancels. The field is then reset to the text saved at press time, which
                        // discards any recognised text already inserted.
                        if (startY - currentY > cancelThresholdPx) {
                            asr_bt_tip_tv.setVisibility(View.GONE);
                            audio_view.stop();
                            /*停止录音 + 识别*/
                            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                            if (current_activate_ed_idx==0) {
                                add_knowledge_title_ed.setText(ReApp.asrKtUtils.getLast_word());
                                add_knowledge_title_ed.setSelection(add_knowledge_title_ed.length());
                            }
                            else{
                                knowledge_content_ed.setText(ReApp.asrKtUtils.getLast_word());
                                knowledge_content_ed.setSelection(knowledge_content_ed.length());
                            }
                        }
                        break;
                }
            }
            return true;
        });
        /*搜索知识框*/
        ClearEditText kn_search_ed=findViewById(R.id.kn_search_ed);
        kn_search_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(xradapter!=null) {
                    // Refilters the grid on every change to the search text.
                    filterData(charSequence.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        /*ToolBar*/
        AddCustomToolBarItem(
                R.drawable.svg_upload_cloud, (View.OnClickListener) view -> {
                    GED=new GEDialog(0,true,"系统","明策原则上不收集用户本地知识数据，若您确实需要使用该功能，此操作会将本地知识的副本上传并覆盖至云端，方便您在其他设备上使用");
                    GED.setNagativeBt("取消",view1 -> GED.dismiss());
                    GED.setConfirmBt("确定并上传",view1 -> {
                        GED.dismiss();
                        pro_bar.setVisibility(View.VISIBLE);
                        // The ArrayList copy holds references, so the loop and the JSON payload
                        // work on a fixed set of entries even if the shared list changes
                        // meanwhile. The KnowledgeInfo objects themselves are shared, so notes set
                        // below also appear in the local list.
                        List<KnowledgeInfo> snapshot=new ArrayList<>(ReApp.knowledgeInfos);
                        new Thread(()->{
                            for (int i=0;i<snapshot.size();i++) {
                                KnowledgeInfo info=snapshot.get(i);
                            /*有文件则上传*/
                                if  (info.getKnowledge_note().isEmpty() && info.getKnowledge_content().toLowerCase().matches(".*\\.(docx?|xlsx?|pptx?|pdf)$")) {
                                    File file=new File(info.getKnowledge_content());
                                    if (file.exists()) {
                                        String file_type= FileHelper.getFileEndWith(file.getName());
                                        // The remote name is the title, an underscore, the current
                                        // millisecond time, then whatever getFileEndWith returns.
                                        // It is stored under the "ufile/" prefix and also becomes
                                        // the entry's note.
                                        String s=info.getKnowledge_title()+"_"+System.currentTimeMillis()+file_type;
                                        // The note is set before the upload call and cleared
                                        // again if the upload fails, so a later run retries
                                        // this entry.
                                        info.setKnowledge_note(s);
                                        FileHelper.UpFileWithCallable("tcia", file.getPath(), "ufile/"+s, new SucOrErrIF() {
                                            @Override
                                            public void onSuc() {

                                            }
                                            @Override
                                            public void onErr() {
                                                info.setKnowledge_note("");
                                            }
                                        });
                                    }
                                }
                            /*有图片则上传*/
                                else if (info.getKnowledge_note().isEmpty() && info.getKnowledge_content().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)$")) {
                                    // Images are compressed first and always named with a .png
                                    // suffix, whatever their original format. As with documents,
                                    // the note is set before the upload and cleared if it fails.
                                    String compressedImageLocation= FileHelper.compressImage(info.getKnowledge_content());
                                    String s=info.getKnowledge_title()+"_"+System.currentTimeMillis()+".png";
                                    info.setKnowledge_note(s);
                                    FileHelper.UpFileWithCallable("tcia", compressedImageLocation, "ufile/"+s, new SucOrErrIF() {
                                        @Override
                                        public void onSuc() {

                                        }
                                        @Override
                                        public void onErr() {
                                            info.setKnowledge_note("");
                                        }
                                    });
                                }
                            }
                            // Sends the phone number and the whole snapshot as JSON, notes
                            // included, under key "kn". The dialog text says this overwrites the
                            // cloud copy.
                            Encapsulation.MyHttp(Constant.UploadKn, new String[]{"phone",ReApp.LUInfo.getPhone(),"kn",JSON.toJSONString(snapshot)}, new String[]{"Suc"}, new HttpIF() {
                                @Override
                                public void onSuc(int mark,String body) {
                                    pro_bar.setVisibility(View.GONE);
                                    // Persists the shared list, which now carries the notes set
                                    // during the upload loop.
                                    DBHelper.SetKnowledgeInfo();
                                    ReApp.showToast("上传成功",ToastType.Info);
                                }
                                @Override
                                public void onErr(String body) {
                                    pro_bar.setVisibility(View.GONE);
                                    ReApp.showToast("异常 ErrCode:AK1",ToastType.Err);
                                }
                            });
                        }).start();

                    });
                },
                R.drawable.svg_download_cloud, (View.OnClickListener) view -> {
                    GED=new GEDialog(0,true,"系统","是否将云端知识副本拉取到本地且合并？");
                    GED.setNagativeBt("取消",view1 -> GED.dismiss());
                    GED.setConfirmBt("拉取且合并",view1 -> {
                        GED.dismiss();
                        pro_bar.setVisibility(View.VISIBLE);
                        // Downloads by phone number. onSuc parses the body when mark is 1 and
                        // reports that there is no cloud copy when mark is 0.
                        Encapsulation.MyHttp(Constant.DownloadKn, new String[]{"phone",ReApp.LUInfo.getPhone()}, new String[]{"NullData","isJson"}, new HttpIF() {
                            @Override
                            public void onSuc(int mark,String body) throws JSONException {
                                pro_bar.setVisibility(View.GONE);
                                switch (mark) {
                                    case 1:
                                        KnBack knBack= JSON.parseObject(body,KnBack.class);
                                        List<KnowledgeInfo> knowledgeInfos= Encapsulation.parseJSONArray(knBack.getKn(),KnowledgeInfo.class);
                                        // The merge keeps every local entry and adds only cloud
                                        // entries whose title is not yet present. Adding each new
                                        // title to the set also drops repeats within the cloud
                                        // list. For example, local titles {A, B} and cloud [B, C,
                                        // C] add a single C, and C also becomes a hotword.
                                        Set<String> titles=new HashSet<>();
                                        /*处理同名知识*/
                                        for (int i=0;i<ReApp.knowledgeInfos.size();i++) {
                                            titles.add(ReApp.knowledgeInfos.get(i).getKnowledge_title());
                                        }
                                        for (int i=0;i<knowledgeInfos.size();i++) {
                                            KnowledgeInfo ki=knowledgeInfos.get(i);
                                            if (!titles.contains(ki.getKnowledge_title())) {
                                                ReApp.knowledgeInfos.add(ki);
                                                ReApp.hotwords.add(ki.getKnowledge_title());
                                                titles.add(ki.getKnowledge_title());
                                            }
                                        }
                                        DBHelper.SetKnowledgeInfo();
                                        DBHelper.SetHotwords();
                                        // Shows the whole merged list, regardless of any text in
                                        // the search box.
                                        xradapter.updateDatas(ReApp.knowledgeInfos);
                                        ReApp.showToast("拉取且合并成功!",ToastType.Info);
                                        break;
                                    case 0:
                                        ReApp.showToast("无云端副本",ToastType.Info);
                                        break;
                                }
                            }
                            @Override
                            public void onErr(String body) {
                                pro_bar.setVisibility(View.GONE);
                                ReApp.showToast("异常 ErrCode:AK2",ToastType.Err);
                            }
                        });
                    });
                },
                R.drawable.svg_info, (View.OnClickListener) view -> {
                    GED=new GEDialog(0,true,"Tip","AI会先从本地知识中检索答案，无法找到最佳答案时，会启用自行联网推理能力");
                    GED.setConfirmBt("了解",view1 -> GED.dismiss());
                }
        );
        /*软键盘显示状态监听*/
        View rootView = getWindow().getDecorView();
        // Runs on every layout pass. The keyboard counts as open when the part below the visible
        // frame exceeds 15% of the root height. For example, height 2000 and r.bottom 1200 give
        // 800 > 300, so opt_lay slides down; otherwise it slides up.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            int keypadHeight = screenHeight - r.bottom;
            if (keypadHeight > screenHeight * 0.15) {  // 键盘打开
                Encapsulation.slideDown(opt_lay);
            } else {  // 键盘关闭
                Encapsulation.slideUp(opt_lay);
            }
        });
    }
    @SuppressLint("SetTextI18n")
    @Override
    protected void onEventBusArrived(Object eventType) {
        if (eventType instanceof BaseEvent) {
            if (((BaseEvent) eventType).getEvent()== EventBusType.OnASRAddKnowledgeAcitivity) {
                String t=(String)((BaseEvent) eventType).getObj();
                // Builds the field from the text saved at press time, not from the field's current
                // content: s_arr[0] + t, then s_arr[1] if it is not empty, with the cursor right
                // after t. For example, parts "ab" and "cd" with t "XY" give "abXYcd" and cursor
                // 4.
                String[] s_arr= TextHelper.splitStringAtCursor(ReApp.asrKtUtils.getLast_word(),ReApp.asrKtUtils.getCurrent_content_idx());
                String s=s_arr[0]+t;
                if (current_activate_ed_idx==0) {
                    add_knowledge_title_ed.setText(s_arr[1].isEmpty()?s:s+s_arr[1]);
                    add_knowledge_title_ed.setSelection(s.length());
                } else{
                    knowledge_content_ed.setText(s_arr[1].isEmpty()?s:s+s_arr[1]);
                    knowledge_content_ed.setSelection(s.length());
                }
            }
            else if (((BaseEvent) eventType).getEvent()==EventBusType.RefreshKbLsv) {
                // Only redraws the adapter's current data and does not reapply the search filter.
                xradapter.notifyDataSetChanged();
            }
        }
    }
    /*知识检索*/
    @SuppressLint("NotifyDataSetChanged")
    private void filterData(String keyword) {
        List<KnowledgeInfo> filteredList = new ArrayList<>();
        // With no keyword the adapter gets the shared list itself, not a copy, so later adds to
        // ReApp.knowledgeInfos appear in its data. Otherwise an entry matches if its title or
        // content contains the keyword, case-sensitive.
        if (keyword.isEmpty()) {filteredList = ReApp.knowledgeInfos;no_file_tip_tv.setVisibility(View.GONE);}
        else{
            for (KnowledgeInfo knowledgeInfo : ReApp.knowledgeInfos){
                if (knowledgeInfo.getKnowledge_title().contains(keyword) || knowledgeInfo.getKnowledge_content().contains(keyword)) {
                    filteredList.add(knowledgeInfo);
                }
            }
        }
        xradapter.updateDatas(filteredList);
        // The tip shows whenever the result is empty, including an empty keyword over an empty
        // list.
        if (filteredList.isEmpty()) {
            no_file_tip_tv.setVisibility(View.VISIBLE);
        } else {
            no_file_tip_tv.setVisibility(View.GONE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO) {
            // Only a denial of the audio permission is reported; other request codes pass through
            // without action here.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ReApp.showToast("权限被拒绝，无法使用语音转文字功能", ToastType.Err);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent leaves the content field unchanged. resultCode is not checked.
        if (data != null) {
            if (requestCode==1) {
                // Request code 1 is read as a Matisse result, and the first selected path becomes
                // the content.
                knowledge_content_ed.setText(Matisse.obtainPathResult(data).get(0));
            }
            else if (requestCode==3) {
                knowledge_content_ed.setText(data.getStringExtra("wps_file_path"));
            }
        }
    }
}
