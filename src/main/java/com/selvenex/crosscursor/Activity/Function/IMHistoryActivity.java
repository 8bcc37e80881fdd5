/*
 * Shows the locally stored chat history as a scrolling list of message bubbles and lets the user
 * act on each message. The records list is loaded once from IMHistoryHelper and is shared by the
 * adapter, the image browser launcher and the file opener. Each row is placed on the right or left
 * side depending on direction and shows exactly one kind of content: an image, a file or text.
 * Tapping an image opens all still-existing images in BrowsePictureActivity at the tapped one.
 * Tapping a file hands it to an external app with a MIME type chosen from its extension, and
 * tapping text copies it to the clipboard.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.IM.ChatMsgRecord;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IMHistoryActivity extends BaseActivity {

    private ListView msg_lsv;
    private HistoryAdapter adapter;

    /**
     * Replaced by the helper's list in initChildView. The adapter and both open methods read this
     * field on every call, so the list they see is whatever it currently points to.
     */
    private List<ChatMsgRecord> records = new ArrayList<>();

    public IMHistoryActivity() {
        super("历史通讯");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_im_history;
    }

    @Override
    protected void initChildView() {
        msg_lsv = findViewById(R.id.im_history_lsv);

        records = IMHistoryHelper.getRecords();
        adapter = new HistoryAdapter();
        msg_lsv.setAdapter(adapter);
        VorGEmptyTv(records);

        if (!records.isEmpty()) {
            // Posting defers the selection until the ListView has laid out, so it scrolls to the
            // newest record; with 20 records it selects index 19.
            msg_lsv.post(() -> msg_lsv.setSelection(records.size() - 1));
        }
    }

    @Override
    protected void onEventBusArrived(Object obj) {

    }

    /* ==================== 适配器 ==================== */

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids identify slots rather than particular records.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled convertView keeps the previous row's child order, visibility and
            // listeners, so every step below resets that state for the current record.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(IMHistoryActivity.this)
                        .inflate(R.layout.list_item_im_history, null);
            }

            ChatMsgRecord r = records.get(position);

            /* ===== 控件绑定 ===== */

            LinearLayout rootLay = convertView.findViewById(R.id.im_msg_root_lay);
            ImageView avatarIv = convertView.findViewById(R.id.im_msg_avatar_iv);
            LinearLayout bubbleLay = convertView.findViewById(R.id.im_msg_bubble_lay);
            TextView timeTv = convertView.findViewById(R.id.im_msg_time_tv);

            TextView contentTv = convertView.findViewById(R.id.im_msg_content_tv);
            ImageView contentIv = convertView.findViewById(R.id.im_msg_content_iv);

            LinearLayout fileLay = convertView.findViewById(R.id.im_msg_file_lay);
            ImageView fileIconIv = convertView.findViewById(R.id.im_msg_file_icon_iv);
            TextView fileNameTv = convertView.findViewById(R.id.im_msg_file_name_tv);

            /* ===== 时间 ===== */

            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            // Makes a new formatter for each row; it shows no year.
            timeTv.setText(sdf.format(r.time));

            /* ===== 区别收/发 ===== */

            avatarIv.setImageResource(r.direction == 1
                    ? R.drawable.img_pc
                    : R.drawable.img_phone
            );

            // Direction 1 removes the avatar and appends it, making it the last child and so drawn
            // on the right; every other direction keeps or restores it as the first child.
            if (r.direction == 1) {
                rootLay.setGravity(Gravity.END);
                rootLay.removeView(avatarIv);
                rootLay.addView(avatarIv); // 头像最后添加，显示在右侧
            } else {
                rootLay.setGravity(Gravity.START);
                // 恢复头像在左侧的位置
                if (avatarIv.getParent() == rootLay && rootLay.getChildAt(rootLay.getChildCount() - 1) == avatarIv) {
                    rootLay.removeView(avatarIv);
                    rootLay.addView(avatarIv, 0); // 确保头像在左侧
                }
            }

            /* ===== 气泡 ===== */

            GradientDrawable bubble = new GradientDrawable();
            bubble.setCornerRadius(ScreenHelper.dp2px(10));

            if (r.direction == 1) {
                bubble.setColor(Color.parseColor("#E9F6DC"));
            } else {
                bubble.setColor(Color.WHITE);
                bubble.setStroke(ScreenHelper.dp2px(1), Color.parseColor("#E8ECF0"));
            }

            bubbleLay.setBackground(bubble);

            /* ===== 隐藏所有内容，避免复用错乱 ===== */

            contentTv.setVisibility(View.GONE);
            contentIv.setVisibility(View.GONE);
            fileLay.setVisibility(View.GONE);

            /* ===== 图片 ===== */

            if (r.type == 1) {

                contentIv.setVisibility(View.VISIBLE);

                File imgFile = new File(r.path);

                if (imgFile.exists()) {
                    Glide.with(IMHistoryActivity.this)
                            .load(imgFile)
                            .centerCrop()
                            .override(300, 300)
                            .into(contentIv);
                } else {
                    // Clearing cancels any Glide load still pending on this recycled view, so an
                    // earlier image cannot replace the placeholder later.
                    Glide.with(IMHistoryActivity.this).clear(contentIv);
                    contentIv.setImageResource(R.drawable.img_img);
                }

                // Passes the list position rather than the path, so the browser can start at this
                // image among all the images.
                contentIv.setOnClickListener(v -> openImageInBrowser(position));

                return convertView;
            }

            /* ===== 文件 ===== */

            if (r.type == 2) {

                fileLay.setVisibility(View.VISIBLE);

                // The icon comes from the name in content, while opening uses the name of the file
                // at path.
                fileIconIv.setImageResource(fileIconByExt(r.content));
                fileNameTv.setText(r.content);

                fileLay.setOnClickListener(v -> openFileWithDefaultApp(r));

                return convertView;
            }

            /* ===== 文本 ===== */
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(r.content);

            // 点击复制文字到剪切板
            contentTv.setOnClickListener(v -> {
                ClipData clip = ClipData.newPlainText("edtext", r.content);
                ReApp.clipboard.setPrimaryClip(clip);
                ReApp.showToast("已复制到剪切板", ToastType.Suc);
            });

            return convertView;
        }
    }

    /* ==================== 浏览图片 ==================== */

    private void openImageInBrowser(int clickPos) {
        final String EXTRA_IMG_PATHS = "img_paths";
        final String EXTRA_CUR_IMG_IDX = "current_idx";

        List<String> paths = new ArrayList<>();
        int cur = 0;

        // Keeps only image records whose files exist, in list order, and cur becomes the clicked
        // image's index in that filtered list. For example, with [text, image A, image B missing,
        // image C] and a click at position 3, paths is [A, C] and cur is 1. If the clicked file is
        // itself missing, cur stays 0.
        for (int i = 0; i < records.size(); i++) {
            ChatMsgRecord r = records.get(i);
            if (r.type != 1) continue;

            File f = new File(r.path);
            if (!f.exists()) continue;

            if (i == clickPos) cur = paths.size();
            paths.add(r.path);
        }

        if (paths.isEmpty()) {
            ReApp.showToast("图片文件已不存在", ToastType.Info);
            return;
        }

        Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class, new Object[]{
                EXTRA_IMG_PATHS, paths,
                EXTRA_CUR_IMG_IDX, cur});
    }

    /* ==================== 打开文件 ==================== */

    private void openFileWithDefaultApp(ChatMsgRecord r) {

        File f = new File(r.path);

        if (!f.exists()) {
            ReApp.showToast("文件已不存在", ToastType.Info);
            return;
        }

        Uri uri = Encapsulation.getUriFromFile(f);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, getMimeFromFileName(f.getName()));
        // Grants the receiving app read access to the uri, which it needs when the uri comes from
        // a content provider.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // startActivity throws ActivityNotFoundException when no installed app handles this
            // type; the catch turns that into a toast.
            startActivity(i);
        } catch (Exception e) {
            ReApp.showToast("未找到可打开该文件的应用", ToastType.Info);
        }
    }

    /* ==================== 工具方法 ==================== */

    private int fileIconByExt(String name) {

        // An empty or unrecognised extension falls to the generic document icon.
        switch (getExt(name)) {
            case "doc":
            case "docx":
                return R.drawable.img_word;

            case "xls":
            case "xlsx":
                return R.drawable.img_xls;

            case "ppt":
            case "pptx":
                return R.drawable.img_ppt;

            case "pdf":
                return R.drawable.img_pdf;

            case "txt":
                return R.drawable.img_txt;

            default:
                return R.drawable.img_doc;
        }
    }

    private String getMimeFromFileName(String name) {

        switch (getExt(name)) {

            // 文档
            case "doc":
                return "application/msword";

            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

            case "xls":
                return "application/vnd.ms-excel";

            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

            case "ppt":
                return "application/vnd.ms-powerpoint";

            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";

            case "pdf":
                return "application/pdf";

            // 文本
            case "txt":
                return "text/plain";

            // Any other extension, including the empty string from getExt, gets the generic binary
            // type, so the chooser may offer fewer apps.
            default:
                // 未知类型（通用二进制）
                return "application/octet-stream";
        }
    }

    private String getExt(String name) {
        // Null, or a name without a dot, yields "", which every caller's switch sends to its
        // default. The text after the last dot is lower-cased, so "a.tar.gz" gives "gz",
        // "Report.PDF" gives "pdf" and "name." gives "".
        if (name == null || !name.contains(".")) return "";
        int dotIdx = name.lastIndexOf(".");
        return name.substring(dotIdx + 1).toLowerCase();
    }
}
