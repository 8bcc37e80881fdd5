/*
 * Shows one chat conversation whose messages live in the local FinalDb table of IMMsg rows, and
 * fills that table from the server when it is empty or when the user pulls down for older
 * messages. The in-memory list msgs holds those rows in ascending stp order and is the only data
 * the RecyclerView adapter reads, so every change to it is followed by an adapter notification.
 * Text is sent at once, while images and files are first uploaded on a background thread and then
 * sent with the uploaded path as content. Only a successful send is saved locally and appended.
 * Incoming messages arrive as EventBus events and are appended when their conversation id matches.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.IM.CCIMMsg;
import com.selvenex.crosscursor.Bean.IM.IMMsg;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.ChatMsgHttp;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.tsz.afinal.FinalDb;

public class IMChatRoomActivity extends BaseActivity {

    /**
     * Key for every local query and server call in this screen; replaced by the intent extra,
     * which getStringExtra returns as null when absent.
     */
    private String conversation_id = "";
    /**
     * Recipient id for one-to-one chats; group chats send to conversation_id instead.
     */
    private String peer_phone = "";
    private String peer_name = "";
    private String group_name = "";
    /**
     * Chooses the recipient id and name, the action bar title, and whether sender names appear on
     * incoming bubbles.
     */
    private boolean is_group = false;

    /**
     * Oldest message at index 0; the adapter maps positions straight onto this list, so it must
     * stay sorted by stp.
     */
    private List<IMMsg> msgs = new ArrayList<>();
    /**
     * Cleared once a pull for older messages returns an empty page, after which further pulls stop
     * at once.
     */
    private boolean has_more_history = true;
    /**
     * Guards against a second pull starting while one request is still pending; reset on both
     * success and error.
     */
    private boolean loading_history = false;

    private SmartRefreshLayout im_refresh_lay;
    private RecyclerView im_chat_rv;
    private EditText im_input_ed;
    private Button im_send_msg_bt;
    private TextView im_img_bt;
    private TextView im_file_bt;
    private ChatAdapter adapter;

    /**
     * The fixed title given to BaseActivity is replaced in initChildView by the peer or group
     * name.
     */
    public IMChatRoomActivity() {
        super("IM消息", true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_im_chat_room;
    }

    @Override
    protected void initChildView() {
        im_refresh_lay = findViewById(R.id.im_refresh_lay);
        im_chat_rv = findViewById(R.id.im_chat_rv);
        im_input_ed = findViewById(R.id.im_input_ed);
        im_send_msg_bt = findViewById(R.id.im_send_msg_bt);
        im_img_bt = findViewById(R.id.im_img_bt);
        im_file_bt = findViewById(R.id.im_file_bt);

        conversation_id = getIntent().getStringExtra("conversation_id");
        is_group = getIntent().getBooleanExtra("is_group", false);
        peer_phone = getIntent().getStringExtra("peer_phone");
        peer_name = getIntent().getStringExtra("peer_name");
        group_name = getIntent().getStringExtra("group_name");
        // The names are null-guarded because they become the title and the recipient name of
        // outgoing messages.
        if (peer_name == null) {
            peer_name = "";
        }
        if (group_name == null) {
            group_name = "";
        }

        if (is_group) {
            actionBar.setTitle(group_name);
        } else {
            actionBar.setTitle(peer_name);
        }

        // Stored in a static field of IMManger and reset to empty in onDestroy, so it names this
        // conversation only while the screen exists.
        IMManger.CurrentConversationId = conversation_id;

        adapter = new ChatAdapter();
        im_chat_rv.setLayoutManager(new LinearLayoutManager(this));
        im_chat_rv.setAdapter(adapter);

        im_refresh_lay.setOnRefreshListener(refreshLayout -> loadEarlierHistory());

        im_send_msg_bt.setOnClickListener(v -> {
            String str = im_input_ed.getText().toString();
            // Only a fully empty field is ignored; whitespace-only text is still sent.
            if (str.isEmpty()) {
                return;
            }
            // message type 0: plain text
            doSendMsg(str, 0, "", null);
            im_input_ed.setText("");
        });

        // Request codes 1 and 3 are the ones onActivityResult checks for the image picker and the
        // file chooser.
        im_img_bt.setOnClickListener(v -> FileHelper.SelectImg(1));
        im_file_bt.setOnClickListener(v -> Encapsulation.MyIntent(ChooseFileActivity.class, 3));

        // Runs after the adapter is attached because it notifies that adapter.
        loadLocalOrServer();
    }

    /**
     * Local rows win; the server is asked only when nothing is stored. Unread incoming rows are
     * marked read either way.
     */
    private void loadLocalOrServer() {
        msgs = queryLocal("");
        if (msgs.isEmpty()) {
            loadServerHistory("", true);
        } else {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
        markConversationRead();
    }

    private void loadEarlierHistory() {
        if (loading_history || !has_more_history) {
            im_refresh_lay.finishRefresh();
            return;
        }
        loading_history = true;
        // The oldest shown stamp is the server cursor; an empty string is passed when nothing is
        // shown yet.
        String last_stp = msgs.isEmpty() ? "" : msgs.get(0).getStp() + "";
        ChatMsgHttp.GetChatHistory(conversation_id, last_stp, new ChatMsgHttp.ArrCB() {
            @Override
            public void onArr(JSONArray arr) {
                // The page is stored first and then the whole conversation is re-read locally, so
                // rows already present do not appear twice on screen.
                saveServerMsgs(arr);
                if (arr.isEmpty()) {
                    has_more_history = false;
                    ReApp.showToast("没有更多历史消息", ToastType.Info);
                }

                List<IMMsg> all = queryLocal("");
                List<IMMsg> older = new ArrayList<>();
                // With an empty list every local row counts as older, because each stamp is below
                // Long.MAX_VALUE.
                long first_stp = msgs.isEmpty() ? Long.MAX_VALUE : msgs.get(0).getStp();
                for (IMMsg msg : all) {
                    if (msg.getStp() < first_stp) {
                        older.add(msg);
                    }
                }
                // Keeps the 50 newest of the older rows, those next to the current top. Example:
                // 120 older rows give subList(70, 120).
                if (older.size() > 50) {
                    older = older.subList(older.size() - 50, older.size());
                }
                if (!older.isEmpty()) {
                    // All inserted rows are older than the previous first row, so prepending keeps
                    // ascending order.
                    msgs.addAll(0, older);
                    adapter.notifyItemRangeInserted(0, older.size());
                    im_chat_rv.scrollToPosition(0);
                }
                // The spinner and flag are released on every path, or later pulls would return
                // early forever.
                im_refresh_lay.finishRefresh();
                loading_history = false;
            }

            @Override
            public void onErr() {
                im_refresh_lay.finishRefresh();
                loading_history = false;
                ReApp.showToast("加载历史消息失败", ToastType.Info);
            }
        });
    }

    /**
     * Replaces msgs with a new list, so a full notifyDataSetChanged is needed rather than a range
     * insert.
     */
    private void loadServerHistory(String last_stp, boolean scroll_to_bottom) {
        ChatMsgHttp.GetChatHistory(conversation_id, last_stp, new ChatMsgHttp.ArrCB() {
            @Override
            public void onArr(JSONArray arr) {
                saveServerMsgs(arr);
                msgs = queryLocal("");
                adapter.notifyDataSetChanged();
                if (msgs.isEmpty()) {
                    ReApp.showToast("暂无历史消息", ToastType.Info);
                } else {
                    scrollToBottom();
                }
            }

            @Override
            public void onErr() {
                ReApp.showToast("加载历史消息失败", ToastType.Info);
            }
        });
    }

    // Doubles single quotes so values can be embedded in a where clause
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void saveServerMsgs(JSONArray arr) {
        // A null or empty page is a no-op, which also makes the empty-page check in
        // loadEarlierHistory safe.
        if (arr == null || arr.isEmpty()) {
            return;
        }
        for (int i = 0; i < arr.size(); i++) {
            // Each element is re-serialised and parsed as CCIMMsg; entries without a conversation
            // id or sender id are skipped.
            CCIMMsg msg = JSON.parseObject(arr.getJSONObject(i).toJSONString(), CCIMMsg.class);
            if (msg == null || msg.getConversation_id() == null || msg.getConversation_id().isEmpty()
                    || msg.getSid() == null || msg.getSid().isEmpty()) {
                continue;
            }
            FinalDb db = ReApp.db;
            // A row counts as a duplicate when conversation, stp, sender and content all match, so
            // fetching the same page twice stores each message once.
            List<IMMsg> has = db.findAllByWhere(IMMsg.class,
                    "conversation_id='" + escapeSql(conversation_id) + "' and stp=" + msg.getStp()
                            + " and sid='" + escapeSql(msg.getSid()) + "' and content='"
                            + escapeSql(msg.getContent()) + "'");
            if (has.isEmpty()) {
                // Marked as self when the sender equals the logged-in user's phone, so the user's
                // own messages returned by the server render on the self side.
                int is_self = msg.getSid().equals(ReApp.LUInfo.getPhone()) ? 1 : 0;
                IMMsg db_msg = new IMMsg(msg.getConversation_id(), msg.getMsg_type(), msg.getSid(),
                        msg.getToid(), msg.getSname(), msg.getToname(), msg.getContent(), msg.getStp(),
                        msg.getNote());
                // Server rows are stored as already sent and already read.
                db_msg.setIs_send(1);
                db_msg.setIs_self(is_self);
                db_msg.setIs_read(1);
                ReApp.db.save(db_msg);
            }
        }
    }

    private List<IMMsg> queryLocal(String last_stp) {
        // Returns every row of this conversation ordered by the stp column, oldest first.
        return ReApp.db.findAllByWhere(IMMsg.class,
                "conversation_id='" + escapeSql(conversation_id) + "'", "stp");
    }

    private void markConversationRead() {
        // Only incoming unread rows are touched; the event is posted only when at least one row
        // changed.
        List<IMMsg> list = ReApp.db.findAllByWhere(IMMsg.class,
                "conversation_id='" + escapeSql(conversation_id) + "' and is_read=0 and is_self=0");
        for (IMMsg msg : list) {
            msg.setIs_read(1);
            ReApp.db.update(msg);
        }
        if (!list.isEmpty()) {
            // The payload is null, so this activity's own event handler ignores it because it is
            // not an IMMsg.
            ReApp.eventPost(new BaseEvent(EventBusType.ChatMsgEvent, null));
        }
    }

    private void doSendMsg(String content, int msg_type, String note, String local_path) {
        // In a group the conversation id itself is the recipient.
        String toid = is_group ? conversation_id : peer_phone;
        String toname = is_group ? group_name : peer_name;

        // The built message supplies sid, sname and stp to the local row, so the stored row
        // matches what was sent.
        CCIMMsg msg = IMManger.BuildChatMsg(conversation_id, msg_type, toid, toname, content, note);
        IMManger.SendChatMsg(msg, toid, new SucOrErrIF() {
            @Override
            public void onSuc() {
                // Nothing is saved or shown until the send succeeds; on failure only a toast
                // appears.
                IMMsg db_msg = new IMMsg(conversation_id, msg_type, msg.getSid(), toid, msg.getSname(),
                        toname, content, msg.getStp(), note);
                db_msg.setIs_send(1);
                db_msg.setIs_read(1);
                db_msg.setIs_self(1);
                // The local path is kept so image bubbles and file taps can use the device copy
                // instead of fetching again.
                db_msg.setLocal_path(local_path == null ? "" : local_path);
                ReApp.db.save(db_msg);
                msgs.add(db_msg);
                adapter.notifyItemInserted(msgs.size() - 1);
                scrollToBottom();
            }

            @Override
            public void onErr() {
                ReApp.showToast("发送失败，请检查IM连接", ToastType.Info);
            }
        });
    }

    private void sendImageMsg(String local_path) {
        // The name combines the user's phone and the current milliseconds, with a .jpg suffix
        // whatever the picked format.
        String file_name = "im_" + ReApp.LUInfo.getPhone() + "_" + System.currentTimeMillis() + ".jpg";
        // This path becomes the message content that other clients load; the upload key uses the
        // same file name under imFile/.
        String bos_path = Constant.BosIMFilePath + file_name;
        ReApp.showToast("图片发送中", ToastType.Info);
        // The upload blocks, so it runs on its own thread; both callbacks hop back to the UI
        // thread because doSendMsg touches the adapter.
        new Thread(() -> FileHelper.UpFileWithCallable("tcia", local_path, "imFile/" + file_name, new SucOrErrIF() {
            @Override
            public void onSuc() {
                // message type 1: image
                runOnUiThread(() -> doSendMsg(bos_path, 1, new File(local_path).getName(), local_path));
            }

            @Override
            public void onErr() {
                runOnUiThread(() -> ReApp.showToast("图片上传失败", ToastType.Info));
            }
        })).start();
    }

    private void sendFileMsg(String local_path) {
        File file = new File(local_path);
        // A missing file stops here with a toast, before any upload thread starts.
        if (!file.exists()) {
            ReApp.showToast("文件不存在", ToastType.Info);
            return;
        }
        // The original file name is appended after phone and time, so the stored key stays
        // distinct per millisecond and still ends with the real name.
        String key = "im_" + ReApp.LUInfo.getPhone() + "_" + System.currentTimeMillis() + "_" + file.getName();
        String bos_path = Constant.BosIMFilePath + key;
        ReApp.showToast("文件发送中", ToastType.Info);
        new Thread(() -> FileHelper.UpFileWithCallable("tcia", local_path, "imFile/" + key, new SucOrErrIF() {
            @Override
            public void onSuc() {
                // message type 3: file
                runOnUiThread(() -> doSendMsg(bos_path, 3, file.getName(), local_path));
            }

            @Override
            public void onErr() {
                runOnUiThread(() -> ReApp.showToast("文件上传失败", ToastType.Info));
            }
        })).start();
    }

    private void scrollToBottom() {
        // Without this guard an empty list would scroll to position -1.
        if (msgs.isEmpty()) {
            return;
        }
        im_chat_rv.smoothScrollToPosition(msgs.size() - 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first picked image is sent. The file branch requires a result code of 3 rather
        // than RESULT_OK and reads the wps_file_path extra.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            List<String> paths = Matisse.obtainPathResult(data);
            if (paths == null || paths.isEmpty()) {
                return;
            }
            sendImageMsg(paths.get(0));
        } else if (requestCode == 3 && resultCode == 3) {
            String file_path = data.getStringExtra("wps_file_path");
            if (file_path == null || file_path.isEmpty()) {
                return;
            }
            sendFileMsg(file_path);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared id, then posts a ChatMsgEvent with no payload, as markConversationRead
        // does.
        IMManger.CurrentConversationId = "";
        ReApp.eventPost(new BaseEvent(EventBusType.ChatMsgEvent, null));
        super.onDestroy();
    }

    @Override
    protected void onEventBusArrived(Object even_obj) {
        // An event is appended only when it is a BaseEvent of type ChatMsgEvent carrying an IMMsg
        // for this conversation.
        if (!(even_obj instanceof BaseEvent)) {
            return;
        }
        BaseEvent event = (BaseEvent) even_obj;
        if (event.getEvent() != EventBusType.ChatMsgEvent) {
            return;
        }
        if (!(event.getObj() instanceof IMMsg)) {
            return;
        }
        IMMsg msg = (IMMsg) event.getObj();
        if (!msg.getConversation_id().equals(conversation_id)) {
            return;
        }
        // Added at the end of the list and announced with a single insert notification.
        msgs.add(msg);
        adapter.notifyItemInserted(msgs.size() - 1);
        scrollToBottom();
    }

    /**
     * Reads the activity's msgs field directly, so whenever msgs is replaced the adapter has to be
     * told with notifyDataSetChanged.
     */
    class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup p, int v) {
            return new Holder(LayoutInflater.from(IMChatRoomActivity.this)
                    .inflate(R.layout.list_item_im_chat_room, p, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            IMMsg msg = msgs.get(position);
            // The time header shows on the first item and when the gap to the previous message is
            // at least 300,000 ms. Example: 10:00:00 then 10:04:59 hides it; 10:00:00 then
            // 10:05:00 shows it.
            boolean show_time = true;
            if (position > 0) {
                long pre = msgs.get(position - 1).getStp();
                if (msg.getStp() - pre < 5 * 60 * 1000) {
                    show_time = false;
                }
            }
            holder.im_time_tv.setVisibility(show_time ? View.VISIBLE : View.GONE);
            holder.im_time_tv.setText(formatTime(msg.getStp()));

            // Own messages use the self layout; others use the other layout, which shows a sender
            // name only in group chats.
            if (msg.getIs_self() == 1) {
                holder.im_self_lay.setVisibility(View.VISIBLE);
                holder.im_other_lay.setVisibility(View.GONE);
                bindContent(holder.im_self_msg_tv, holder.im_self_img, holder.im_self_file_lay, holder.im_self_file_name_tv, msg);
            } else {
                holder.im_self_lay.setVisibility(View.GONE);
                holder.im_other_lay.setVisibility(View.VISIBLE);
                if (is_group) {
                    holder.im_other_name_tv.setVisibility(View.VISIBLE);
                    holder.im_other_name_tv.setText(msg.getSname());
                } else {
                    holder.im_other_name_tv.setVisibility(View.GONE);
                }
                bindContent(holder.im_other_msg_tv, holder.im_other_img, holder.im_other_file_lay, holder.im_other_file_name_tv, msg);
            }
        }

        // Message types: 1 image, 2 video, 3 file, 4 voice, 5 location, 6 contract review share
        private void bindContent(TextView tv, ImageView img, LinearLayout file_lay, TextView file_name_tv, IMMsg msg) {
            // All three content views are hidden first because holders are recycled, and views
            // shown for an earlier message would otherwise stay visible.
            tv.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            file_lay.setVisibility(View.GONE);
            if (msg.getMsg_type() == 1) {
                img.setVisibility(View.VISIBLE);
                // The local copy is used only while its file exists; otherwise the content path is
                // loaded.
                String path = msg.getLocal_path() != null && new File(msg.getLocal_path()).exists()
                        ? msg.getLocal_path() : msg.getContent();
                Glide.with(IMChatRoomActivity.this).load(path).into(img);
                // Opens BrowsePictureActivity with a one-item list starting at index 0.
                img.setOnClickListener(v -> {
                    List<String> list = new ArrayList<>();
                    list.add(path);
                    Encapsulation.MyIntentPutExtra(BrowsePictureActivity.class, "img_paths", list, "current_idx", 0);
                });
            } else if (msg.getMsg_type() == 3) {
                file_lay.setVisibility(View.VISIBLE);
                // Without a note, the label is the text after the last '/'. Example: content
                // ".../im_1_2_a.pdf" gives "im_1_2_a.pdf".
                String file_name = msg.getNote() == null || msg.getNote().isEmpty()
                        ? msg.getContent().substring(msg.getContent().lastIndexOf('/') + 1) : msg.getNote();
                file_name_tv.setText(file_name);
                file_lay.setOnClickListener(v -> downloadAndOpen(msg, file_name));
            } else {
                tv.setVisibility(View.VISIBLE);
                // A type 6 message with an empty note falls through to plain content; types 2 and
                // 4 show the note and type 5 the content after a label.
                if (msg.getMsg_type() == 6 && msg.getNote() != null && !msg.getNote().isEmpty()) {
                    tv.setText("[合同审查分享] " + msg.getNote());
                } else if (msg.getMsg_type() == 2) {
                    tv.setText("[视频] " + msg.getNote());
                } else if (msg.getMsg_type() == 4) {
                    tv.setText("[语音] " + msg.getNote());
                } else if (msg.getMsg_type() == 5) {
                    tv.setText("[定位] " + msg.getContent());
                } else {
                    tv.setText(msg.getContent());
                }
            }
        }

        private void downloadAndOpen(IMMsg msg, String file_name) {
            // A still-present local copy opens at once with no download.
            String local_path = msg.getLocal_path();
            if (local_path != null && new File(local_path).exists()) {
                openFile(local_path);
                return;
            }
            ReApp.showToast("文件下载中", ToastType.Info);
            new Thread(() -> {
                try {
                    // The target is resolved to its canonical path and must lie inside the
                    // download folder.
                    String out_path = Constant.FILE_FOLDER + file_name;
                    String base_dir = new File(Constant.FILE_FOLDER).getCanonicalPath();
                    String out_canonical = new File(out_path).getCanonicalPath();
                    // The separator is part of the prefix so that a sibling folder sharing the
                    // name start does not pass. Example: folder /a/files and name ../x.pdf resolve
                    // to /a/x.pdf, which fails the check and throws.
                    if (!out_canonical.startsWith(base_dir + File.separator)) {
                        throw new IOException("文件名无效：" + file_name);
                    }
                    FileHelper.downloadFile(msg.getContent(), out_path);
                    // The path is saved to the row, so the next tap on this message opens the file
                    // without downloading.
                    msg.setLocal_path(out_path);
                    ReApp.db.update(msg);
                    runOnUiThread(() -> openFile(out_path));
                } catch (Exception e) {
                    ReApp.debug("文件下载失败：" + e.getMessage());
                    runOnUiThread(() -> ReApp.showToast("文件下载失败", ToastType.Info));
                }
            }).start();
        }

        private void openFile(String path) {
            File file = new File(path);
            if (!file.exists()) {
                ReApp.showToast("文件已不存在", ToastType.Info);
                return;
            }
            // The read-permission flag lets the receiving app open the URI returned for the file.
            Uri uri = Encapsulation.getUriFromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, getMimeFromFileName(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (Exception e) {
                ReApp.showToast("未找到可打开该文件的应用", ToastType.Info);
            }
        }

        private String getMimeFromFileName(String name) {
            String lower = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
            switch (lower) {
                case "pdf":
                    return "application/pdf";
                case "doc":
                    return "application/msword";
                case "docx":
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                case "png":
                    return "image/png";
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                case "txt":
                    return "text/plain";
                default:
                    return "*/*";
            }
        }

        private String formatTime(long stp) {
            // Days are whole 86,400,000 ms spans since the epoch after the local zone offset is
            // added, so "today" means the same local calendar day. Same-day stamps show only HH:mm.
            long now = System.currentTimeMillis();
            long today = (now + TimeZone.getDefault().getOffset(now)) / 86400000L;
            long day = (stp + TimeZone.getDefault().getOffset(stp)) / 86400000L;
            // Example: in a UTC+8 zone, a message sent at 23:30 local and viewed at 00:10 local
            // the next day falls on different day numbers, so the full date is shown.
            SimpleDateFormat format = day == today
                    ? new SimpleDateFormat("HH:mm", Locale.US)
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return format.format(new Date(stp));
        }

        @Override
        public int getItemCount() {
            // The count comes straight from msgs, so notifications must follow each change to it.
            return msgs.size();
        }

        /**
         * Holds the views of both bubble sides, because each row shows either the self side or the
         * other side.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView im_time_tv;
            RelativeLayout im_other_lay;
            RelativeLayout im_self_lay;
            TextView im_other_name_tv;
            TextView im_other_msg_tv;
            TextView im_self_msg_tv;
            ImageView im_other_img;
            ImageView im_self_img;
            LinearLayout im_other_file_lay;
            LinearLayout im_self_file_lay;
            TextView im_other_file_name_tv;
            TextView im_self_file_name_tv;

            Holder(View v) {
                super(v);
                im_time_tv = v.findViewById(R.id.im_time_tv);
                im_other_lay = v.findViewById(R.id.im_other_lay);
                im_self_lay = v.findViewById(R.id.im_self_lay);
                im_other_name_tv = v.findViewById(R.id.im_other_name_tv);
                im_other_msg_tv = v.findViewById(R.id.im_other_msg_tv);
                im_self_msg_tv = v.findViewById(R.id.im_self_msg_tv);
                im_other_img = v.findViewById(R.id.im_other_img);
                im_self_img = v.findViewById(R.id.im_self_img);
                im_other_file_lay = v.findViewById(R.id.im_other_file_lay);
                im_self_file_lay = v.findViewById(R.id.im_self_file_lay);
                im_other_file_name_tv = v.findViewById(R.id.im_other_file_name_tv);
                im_self_file_name_tv = v.findViewById(R.id.im_self_file_name_tv);
            }
        }
    }
}
