/*
 * Runs a flash-card viewer for statute entries, each one text line of the form hint#points, with
 * an optional @original-text after the points. On start it downloads the user's cloud copy, or a
 * shared template if none exists, parses it line by line into the static list, stores the joined
 * text under the "original" preferences file and shows entry 0. All shown or edited text goes
 * through the static list and index, which ReciteAol and the edit popup also read and change. The
 * two message codes of the main-thread handler do the drawing. Edits travel back as XToUi events,
 * then are saved to preferences, a local text file and, on request, an upload.
 */
package com.selvenex.crosscursor.Activity.Aol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.XToUi;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class AolMain extends BaseActivity {
    /**
     * Computed once, when the class is loaded, from the logged-in user's phone. The edit popup
     * writes this file and the update button uploads it.
     */
    public static String LocalDocURL = Constant.FILE_FOLDER + ReApp.LUInfo.getPhone()+".txt";
    /**
     * Shared with ReciteAol and the edit popup, which read and reorder it directly. Each element
     * is one raw line, blank lines included.
     */
    public static List<String> GlobalAoLowStringList = new ArrayList<>();
    /**
     * Zero-based position in GlobalAoLowStringList of the entry on screen. The LoadIndexContent
     * handler reads it without a bounds check, so every writer keeps it below the list size.
     */
    public static int CurrentAoLIndex = 0;
    /**
     * Set only by the LoadIndexContent handler, so ShowAolNum shows the hint of whatever entry was
     * last drawn.
     */
    public static String CurrentAolString = "";
    /**
     * Carries the edited line from the popup to the Reload event handlers, which write it into the
     * list at the event's index.
     */
    public static String CurrentEdString = "";
    /**
     * Static, so the shuffle mode survives leaving and reopening this screen, while the button
     * label starts from its layout value again.
     */
    public static boolean isShuffle = false;

    private TextView aol_num_tv, aol_content_tv, aol_content_detail_tv, current_aol_tv;
    private Button next_bt, update_bt,shuffle_bt,save_bt;

    /**
     * The "Reload" case of onEventBusArrived sends the literal 1, which is this code.
     */
    private static final int LoadIndexContent = 1;
    private static final int ShowAolNum = 2;

    public AolMain() {
        super("法条记忆器");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_aol;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initChildView() {
        aol_num_tv = findViewById(R.id.aol_num_tv);
        aol_content_tv = findViewById(R.id.aol_content_tv);
        aol_content_detail_tv = findViewById(R.id.aol_content_detail_tv);
        next_bt = findViewById(R.id.next_bt);
        update_bt = findViewById(R.id.update_bt);
        current_aol_tv = findViewById(R.id.current_aol_tv);
        shuffle_bt = findViewById(R.id.shuffle_bt);
        save_bt = findViewById(R.id.save_bt);

        // Uploads the local text file written by the edit popup. Only edits made through that
        // popup reach it; cuts and shuffles do not.
        update_bt.setOnClickListener(v->{
            GED = new GEDialog(4, true, "系统", "是否提交更新");
            GED.setNagativeBt("取消", v1 -> GED.dismiss());
            GED.setConfirmBt("确认", v12 -> {
                GED.dismiss();
                FileHelper.UpFileWithThread("tcia", LocalDocURL,"aol/"+ReApp.LUInfo.getPhone()+".txt");
                ReApp.showToast("提交成功！", ToastType.Suc);
                update_bt.setText("提交更新");
            });
        });

        // The button works in two stages. The first press shows the current entry's hint, which
        // switches the label to the next-item text. The second press moves on and redraws, which
        // switches the label back.
        next_bt.setOnClickListener(v -> {
            if (next_bt.getText().equals("下一条")) {
                if (isShuffle){
                    // Random mode can pick the same index again and never wraps or shows the
                    // new-round toast.
                    CurrentAoLIndex = ReApp.random.nextInt(GlobalAoLowStringList.size());
                    handler.sendEmptyMessage(LoadIndexContent);
                }else {
                    // Sequential wrap. With 5 entries, index 4 fails 4+1<5, so it goes back to 0
                    // and the new-round toast shows.
                    if (CurrentAoLIndex + 1 < GlobalAoLowStringList.size()) {
                        CurrentAoLIndex += 1;
                        handler.sendEmptyMessage(LoadIndexContent);
                    } else {
                        CurrentAoLIndex = 0;
                        handler.sendEmptyMessage(LoadIndexContent);
                        ReApp.showToast("开始下一轮！", ToastType.Suc);
                    }
                }
            } else if (next_bt.getText().equals("查看序号")) {
                handler.sendEmptyMessage(ShowAolNum);
            }
        });

        findViewById(R.id.bt4cut).setOnClickListener(v->{
            // At least 2 entries are always kept.
            if(GlobalAoLowStringList.size()>2){
                // The asterisk marks changes not yet written to the "fallible" preferences. The
                // save button clears it.
                save_bt.setText("保存*");
                GlobalAoLowStringList.remove(CurrentAoLIndex);
                if (isShuffle){
                    CurrentAoLIndex = ReApp.random.nextInt(GlobalAoLowStringList.size());
                    handler.sendEmptyMessage(LoadIndexContent);
                }else {
                    // After remove, the next entry has moved into the current slot, so the index
                    // stays as it is. Example: 5 entries, index 4 removed leaves size 4, 4<4
                    // fails, and the index wraps to 0.
                    if (CurrentAoLIndex < GlobalAoLowStringList.size()) {
                        handler.sendEmptyMessage(LoadIndexContent);
                    } else {
                        CurrentAoLIndex = 0;
                        handler.sendEmptyMessage(LoadIndexContent);
                        ReApp.showToast("开始下一轮！", ToastType.Suc);
                    }
                }
            }else {
                ReApp.showToast("最后一条！", ToastType.Suc);
            }
        });

        shuffle_bt.setOnClickListener(v->{
            // The label and the flag flip together, which is the only thing that keeps them in
            // agreement.
            shuffle_bt.setText(shuffle_bt.getText().equals("乱序-开")?"乱序-关":"乱序-开");
            isShuffle = !isShuffle;
        });

        save_bt.setOnClickListener(v->{
            GED = new GEDialog(4, true, "系统", "是否保存");
            GED.setNagativeBt("取消", v1 -> GED.dismiss());
            GED.setConfirmBt("确认", v12 -> {
                GED.dismiss();
                save_bt.setText("保存");
                // Stores the current list, possibly cut down, under "fallible". The toolbar's
                // second item loads it back through GetAolString.
                SaveAolStringToSharedPreferences("fallible");
                ReApp.showToast("保存成功！", ToastType.Suc);
            });
        });

        // Pairs of icon resource and click listener, in that order. From the left they open the
        // full list, load the saved "fallible" list, open the recite screen and edit the current
        // entry.
        AddCustomToolBarItem(new Object[]{
                R.drawable.svg_all, (View.OnClickListener) v -> startActivity(new Intent(this, AllAol.class)),
                R.drawable.svg_ee, (View.OnClickListener) v -> GetAolString(),
                R.drawable.svg_memory, (View.OnClickListener) v -> Encapsulation.MyIntent(ReciteAol.class),
                R.drawable.svg_edite,(View.OnClickListener) v -> new InputWindows4Single(AolMain.this,CurrentAoLIndex).show()
        });

        runOnUiThread(()-> {
            pro_bar.setVisibility(View.VISIBLE);

            // The existence check decides which remote file is fetched. Both branches reset the
            // shared list and index first, so a reopened screen does not keep entries from the
            // last session.
            FileHelper.checkFileExistenceAsync(Constant.BosBasePath + "aol/" +ReApp.LUInfo.getPhone()+".txt", exists -> {
                GlobalAoLowStringList = new ArrayList<>();
                CurrentAoLIndex = 0;
                CurrentAolString = "";
                if (exists){
                    ReApp.debug("云上有用户独立副本");
                    // When the quota check fails, no download is started at all.
                    if (DBHelper.checkImgFlowQuota()){
                        FileHelper.downloadFile(Constant.BosBasePath + "aol/" +ReApp.LUInfo.getPhone()+".txt",
                                (progress, totalSize, finished) -> {
                                    if (finished) {
                                        // Adds totalSize divided by 1024 with integer division, so
                                        // a size of 2047 adds 1, before the consumption is
                                        // recorded.
                                        ReApp.current_launch_img_flow_consume += totalSize/1024;
                                        DBHelper.SetResourceConsume();
                                        // Serializes whatever the list holds right now. It needs
                                        // getStringAndInit in onResponse to have filled the list,
                                        // or it stores a partial or empty text.
                                        SaveAolStringToSharedPreferences("original");
                                        handler.sendEmptyMessage(LoadIndexContent);
                                        pro_bar.setVisibility(View.GONE);
                                    }
                                },new Callback() {
                                    @Override
                                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                        ReApp.showToast("用户独立副本同步失败",ToastType.Err);
                                        pro_bar.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                        // A non-2xx reply is closed and handled as a failure, so
                                        // only a successful body is parsed into the list.
                                        if (!response.isSuccessful()) {
                                            response.close();
                                            onFailure(call, new IOException("HTTP " + response.code()));
                                            return;
                                        }
                                        InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                                        // Appends the lines to the list that was emptied above.
                                        getStringAndInit(inputStream);
                                        inputStream.close();
                                    }
                                });
                    }
                }else {
                    ReApp.debug("云上没有用户独立副本："+Constant.BosBasePath + "aol/" +ReApp.LUInfo.getPhone()+".txt");
                    // Fallback path: same handling as the user-copy branch, but the shared
                    // template is fetched and the failure toast differs.
                    if (DBHelper.checkImgFlowQuota()){
                        FileHelper.downloadFile(Constant.BosBasePath + "aol/aol_template.txt",
                                (progress, totalSize, finished) -> {
                                    if (finished) {
                                        ReApp.current_launch_img_flow_consume += totalSize/1024;
                                        DBHelper.SetResourceConsume();
                                        SaveAolStringToSharedPreferences("original");
                                        handler.sendEmptyMessage(LoadIndexContent);
                                        pro_bar.setVisibility(View.GONE);
                                    }
                                },new Callback() {
                                    @Override
                                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                        ReApp.showToast("模板文件下载失败",ToastType.Err);
                                        pro_bar.setVisibility(View.GONE);
                                    }
                                    @Override
                                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                        if (!response.isSuccessful()) {
                                            response.close();
                                            onFailure(call, new IOException("HTTP " + response.code()));
                                            return;
                                        }
                                        InputStream inputStream = Objects.requireNonNull(response.body()).byteStream();
                                        getStringAndInit(inputStream);
                                        inputStream.close();
                                    }
                                });

                    }

                }

            });
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onEventBusArrived(Object o) {
        if (o instanceof XToUi) {
            XToUi mes = (XToUi) o;
            switch (mes.getMsg()) {
                case "Reload":
                    // The popup has already rewritten "original" and the local file. This brings
                    // the in-memory entry up to date and marks the upload as pending.
                    GlobalAoLowStringList.set(mes.getIndex(), CurrentEdString);
                    handler.sendEmptyMessage(1);
                    update_bt.setText("提交更新*");
                    break;
                case "Cut":
                    // Posted by ReciteAol after shuffling the shared list. Index 0 is reset
                    // because the old position no longer points at the same entry.
                    save_bt.setText("保存*");
                    CurrentAoLIndex = 0;
                    handler.sendEmptyMessage(LoadIndexContent);
                    break;
                case "AllReload":
                    update_bt.setText("提交更新*");
                    // Rebuilds the list from the full text stored under "original", dropping any
                    // cuts or "fallible" list loaded before.
                    SharedPreferences sharedPreferences = getSharedPreferences("original", MODE_PRIVATE);
                    String aol = sharedPreferences.getString("original", "");
                    // The edited full text replaces the list.
                    GlobalAoLowStringList.clear();
                    CurrentAoLIndex = 0;
                    getStringAndInit(new ByteArrayInputStream(aol.getBytes()));
                    handler.sendEmptyMessage(LoadIndexContent);
                    break;
            }
        }
    }

    /**
     * Joins the list with "\n" and no trailing newline. For ["a","b"] this gives "a\nb", and an
     * empty list gives "". Preferences file and key both use the name ac. Being static, it gets
     * preferences through the activity ActivityManager reports as current.
     */
    public static void SaveAolStringToSharedPreferences(String ac) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < GlobalAoLowStringList.size(); i++) {
            if (i == GlobalAoLowStringList.size() - 1) {
                str.append(GlobalAoLowStringList.get(i));
            } else {
                str.append(GlobalAoLowStringList.get(i)).append("\n");
            }
        }

        SharedPreferences sharedPreferences = ActivityManager.getInstance().getCurrentActivity().getSharedPreferences(ac, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ac, str.toString());
        editor.apply();
    }

    /**
     * An empty string, whether missing or saved from an empty list, counts as no record and leaves
     * the current list untouched.
     */
    private void GetAolString() {
        SharedPreferences sharedPreferences = getSharedPreferences("fallible", MODE_PRIVATE);
        String aol = sharedPreferences.getString("fallible", "");
        if (aol.isEmpty()) {
            Toast.makeText(this, "本地暂无易错法条记录！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The error-prone list replaces the list. String.getBytes uses the platform charset,
        // which is UTF-8 on Android, so it matches the UTF-8 reader.
        GlobalAoLowStringList.clear();
        CurrentAoLIndex = 0;
        getStringAndInit(new ByteArrayInputStream(aol.getBytes()));
        handler.sendEmptyMessage(LoadIndexContent);
        Toast.makeText(this, "装载成功！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends each line to the shared list and does not clear it, so every caller clears first. A
     * read error stops early and keeps the lines read so far.
     */
    private void getStringAndInit(InputStream stream) {
        InputStreamReader inputReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line;
        try {
            while ((line = bufReader.readLine()) != null) {
                GlobalAoLowStringList.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LoadIndexContent:
                    // Line layout: the hint comes before "#", the points after it, and the
                    // original text, if any, after "@". In the points, "+" starts a new bulleted
                    // point and the full-width semicolon starts an indented line. In the original
                    // text, "+" and the full-width full stop start new starred lines. Example:
                    // "12#a+b@x。y" gives points "a" then "△b", and original "△*x" then "*y".
                    CurrentAolString = GlobalAoLowStringList.get(CurrentAoLIndex);
                    //要点与原文以@分隔
                    String content_detail = "" + TextHelper.getAfter(CurrentAolString, "#");
                    if (content_detail.contains("@")) {
                        String display = ("法条要点：" + TextHelper.getBefore(content_detail, "@")).replace("+", "\n\n      △").replace("；", "\n         ");
                        aol_content_tv.setText(display);
                        String display_detail = ("法条原文：△*" + TextHelper.getAfter(content_detail, "@")).replace("+", "\n\n      △*").replace("。", "\n      *");
                        aol_content_detail_tv.setText(display_detail);
                    } else {
                        String display = ("法条要点：△" + content_detail).replace("+", "\n\n      △").replace("；", "\n         ");
                        aol_content_tv.setText(display);
                        aol_content_detail_tv.setText("法条原文：无详细信息");
                    }
                    // Clears the previous hint and resets the button to its show-hint stage, so
                    // each entry's hint stays hidden until asked for.
                    aol_num_tv.setText(" ");
                    next_bt.setText("查看序号");
                    // Shows the zero-based index over the last index, so 10 entries display "3/9"
                    // at the fourth entry.
                    current_aol_tv.setText(CurrentAoLIndex + "/" + (GlobalAoLowStringList.size() - 1));
                    break;
                case ShowAolNum:
                    // Depends on CurrentAolString having been set by LoadIndexContent. The
                    // full-width semicolons in the hint become indented line breaks.
                    String num = ("法条序号及提示：")+TextHelper.getBefore(CurrentAolString, "#");
                    String display_num = num.replace("；","\n        ");
                    aol_num_tv.setText(display_num);
                    next_bt.setText("下一条");
                    break;
            }
        }
    };

    /**
     * Full-screen modal popup that edits one entry by index. It splits the entry at "#" into two
     * fields and saves the rejoined line into preferences and the local file, then tells the
     * screens to reload through a Reload event.
     */
    public static class InputWindows4Single {
        private final PopupWindow ppw;
        private final Activity mContext;
        private final TextView msgView;
        private final EditText ed_num;
        private final EditText ed_content;
        private final int index;
        private boolean saveFailed;

        public InputWindows4Single(Activity context,int index) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mContext = context;
            View myView = inflater.inflate(R.layout.item_popw_input4single, null);
            msgView = myView.findViewById(R.id.message_ask);
            ed_num = myView.findViewById(R.id.ed_num);
            ed_content = myView.findViewById(R.id.ed_content);
            this.index = index;

            msgView.setText("编辑内容");
            // The index is captured when the popup opens. The list must still hold that position
            // when the fields are filled and again when the edit is confirmed.
            ed_num.setText(TextHelper.getBefore(GlobalAoLowStringList.get(index),"#"));
            ed_content.setText(TextHelper.getAfter(GlobalAoLowStringList.get(index),"#"));

            myView.findViewById(R.id.confirm_bt).setOnClickListener(v->{
                // Both parts are trimmed and rejoined with "#". Only the case of two empty fields,
                // which gives exactly "#", is refused, and the popup stays open to show the
                // message.
                CurrentEdString = ed_num.getText().toString().trim() + "#"+ed_content.getText().toString().trim();
                if(CurrentEdString.equals("#")){
                    msgView.setText("修改后内容不能为空！");
                    return;
                }
                EditAolContentAndUpdate(GlobalAoLowStringList.get(index),CurrentEdString);
                DismissAsk();
            });

            myView.findViewById(R.id.cancel_bt).setOnClickListener(v->DismissAsk());

            ppw = new PopupWindow(myView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            ppw.setOutsideTouchable(true);
        }

        /**
         * Replaces the local file with strText, creating the folder if it is missing. Any
         * exception is caught and only recorded in saveFailed, which the caller reports in its
         * toast.
         */
        public void Strng2Txt(String strText) {
            try {
                File dirFile = new File(Constant.FILE_FOLDER);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                File txtFile = new File(LocalDocURL);
                if (txtFile.exists()) {
                    txtFile.delete();
                }
                txtFile.createNewFile();

                try (FileWriter fileWriter = new FileWriter(LocalDocURL)) {
                    fileWriter.flush();
                    fileWriter.write(strText);
                }
                saveFailed = false;
            } catch (Exception e) {
                saveFailed = true;
                e.printStackTrace();
            }
        }

        /**
         * Replaces every line of the "original" text equal to deletedStr, duplicates included,
         * with addStr. Each output line gets a trailing "\n". The result is committed
         * synchronously and then written to the local file. With no stored text, nothing is saved,
         * but the Reload event is still posted.
         */
        private void EditAolContentAndUpdate(String deletedStr,String addStr) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("original", MODE_PRIVATE);
            String str = sharedPreferences.getString("original", "");
            String str_new = "";
            if (str.equals("")) {
                Toast.makeText(mContext, "无记录！", Toast.LENGTH_SHORT).show();
            } else {
                InputStreamReader inputReader = new InputStreamReader(new ByteArrayInputStream(str.getBytes()), StandardCharsets.UTF_8);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line;
                try {
                    while ((line = bufReader.readLine()) != null) {
                        if (line.equals(deletedStr)){
                            str_new += addStr + "\n";
                        }else {
                            str_new += line + "\n";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                SharedPreferences sharedPreferencesEdited = mContext.getSharedPreferences("original", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferencesEdited.edit();
                editor.putString("original", str_new);
                editor.commit();

                Strng2Txt(str_new);
            }

            // saveFailed keeps its default false when Strng2Txt did not run, so the no-record case
            // still reports success here, after its own toast.
            Toast.makeText(mContext, saveFailed ? "本地文件写入失败！" : "编辑成功！", Toast.LENGTH_SHORT).show();
            // Both AolMain and ReciteAol handle this event and write CurrentEdString into the list
            // at this index.
            EventBus.getDefault().post(new XToUi("Reload",index));
        }

        public void show() {
            // Anchors on the first child of the activity's content view, so the activity must
            // already have its layout set.
            ViewGroup root = (ViewGroup) mContext.findViewById(android.R.id.content);
            View view = root.getChildAt(0);
            ppw.showAtLocation(view, Gravity.CENTER, 0, 0);
        }

        private void DismissAsk() {
            if (null != ppw) {
                ppw.dismiss();
            }
        }
    }
}
