/*
 * Handles incoming IM messages, routing them by type and sender id. Chat-type messages are parsed,
 * given defaults for missing fields, saved, posted on the event bus, and may raise a notification.
 * Sender "1" carries a single push and sender "0" a list of offline pushes; both are reposted as
 * PushMsg events. Any other sender's content is treated as either a file URL, which is downloaded
 * through MediaStore into public Pictures or Documents and recorded and copied to the clipboard as
 * a URI, or as plain text, which is recorded and copied directly.
 */
package com.selvenex.crosscursor.OursIM.Event;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Bean.IM.CCIMMsg;
import com.selvenex.crosscursor.Bean.IM.IMMsg;
import com.selvenex.crosscursor.Bean.IM.OfflinePushMsg;
import com.selvenex.crosscursor.Bean.IM.Push;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IMConvSettings;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.ReApp;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChatMessageEventImpl implements ChatMessageEvent {

    private MainActivityV2 GUI = null;

    @Override
    public void onRecieveMessage(String fingerPrint, String user_id, String dataContent, int typeu) {
        ReApp.debug("【DEBUG_UI】[typeu="+typeu+"]收到来自用户" + user_id + "的消息:" + dataContent);

        // Chat type is checked first, so a chat message from sender "1" or "0" still goes to
        // HandleChatMsg.
        if (typeu == Constant.CHAT_TYPEU) {
            HandleChatMsg(user_id, dataContent);
        } else if (user_id.equals("1")) {
            Push tmpPush = JSON.parseObject(dataContent, Push.class);
            // Only the two exact payloads, or a payload starting with "{", are forwarded; any
            // other push is dropped.
            if (tmpPush.getPayload().equals("equipment_xline") || tmpPush.getPayload().equals("purchase_suc") || tmpPush.getPayload().startsWith("{")) {
                BaseEvent event = new BaseEvent(EventBusType.PushMsg, tmpPush);
                ReApp.eventPost(event);
            }
        } else if (user_id.equals("0")) {
            List<OfflinePushMsg> msgList = JSON.parseArray(dataContent, OfflinePushMsg.class);
            if (!msgList.isEmpty()) {
                // Only the first offline message in the list is turned into an event.
                Push pushData = JSON.parseObject(msgList.get(0).getContent(), Push.class);
                BaseEvent event = new BaseEvent(EventBusType.PushMsg, pushData);
                ReApp.eventPost(event);
            }
        } else {
            // A message counts as a file when it contains either storage path prefix; all other
            // content falls to the plain-text branch.
            boolean isFile = (dataContent.contains(Constant.BosScanFilePath) || dataContent.contains(Constant.BosWpsFilePath));
            if (isFile) {
                ContentValues values = new ContentValues();
                String fileName = "";
                Uri uri = null;

//                下载到 公共 图片/文档 目录 并 为 值 和 uri 变量 赋值
                if (dataContent.contains(Constant.BosScanFilePath)) {
                    // The file name is everything after the prefix's length, which assumes the
                    // prefix starts at index 0: content P + "a.jpg" gives "a.jpg".
                    fileName = dataContent.substring(Constant.BosScanFilePath.length());
                    // Names that would resolve outside Pictures, such as "../x.jpg", end handling
                    // here, before any MediaStore row is created or a download starts.
                    if (!isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName))
                        return;
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                    // From Android Q the location is given as RELATIVE_PATH; older versions need
                    // the absolute path in the DATA column.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                        uri = ReApp.c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        File file_p = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
                        values.put(MediaStore.MediaColumns.DATA, file_p.getAbsolutePath());
                        uri = ReApp.c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                } else if (dataContent.contains(Constant.BosWpsFilePath)) {
                    fileName = dataContent.substring(Constant.BosWpsFilePath.length());
                    if (!isInsideDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName))
                        return;

                    values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, getMimeTypeFromFileName(fileName));
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);
                        uri = ReApp.c.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                    } else {
                        File file_p = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName);
                        values.put(MediaStore.MediaColumns.DATA, file_p.getAbsolutePath());
                        uri = ReApp.c.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                    }
                }

//                构建聊天记录内容
                int file_type = dataContent.contains(Constant.BosScanFilePath) ? 1 : 2;
                // Built the same way as the MediaStore target, so the history record points at the
                // file being written.
                String local_path = dataContent.contains(Constant.BosScanFilePath) ?
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName).getAbsolutePath()
                        : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName).getAbsolutePath();

                // Guards the history insert so it happens once, even if the progress callback
                // reports done more than once.
                AtomicBoolean is_insert_record = new AtomicBoolean(false);
                // Effectively final copies, so the lambda and the anonymous Callback can capture
                // them.
                String finalFilename = fileName;
                Uri finalUri = uri;
                String finalLocal_path = local_path;
                FileHelper.downloadFile(dataContent,
                        (bytesRead, contentLength, done) -> {
                            if (done) {
                                // Integer division truncates, so 1500 bytes counts as 1 KB; the
                                // sum is updated while holding the ReApp.class lock.
                                int file_size_kb = (int) (contentLength / 1024);
                                synchronized (ReApp.class) {
                                    ReApp.current_launch_img_flow_consume += file_size_kb;
                                }
                                DBHelper.SetResourceConsume();

                                if (is_insert_record.compareAndSet(false, true)) {
                                    IMHistoryHelper.addRecord(0, file_type, finalFilename, finalLocal_path);
                                }

                                // The clipboard receives the MediaStore URI, not a filesystem
                                // path.
                                copyUriToClipboard(finalUri, file_type == 1);
                            }
                        },
                        new Callback() {
                            @Override
                            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                // On failure the MediaStore row inserted earlier is deleted.
                                if (finalUri != null) {
                                    ReApp.c.getContentResolver().delete(finalUri, null, null);
                                }
                                if (ReApp.isServiceBackground) {
                                    ReApp.NoService.updateNotification("文件接收失败", formatString(finalFilename));
                                } else {
                                    ReApp.showToast("文件接收失败：" + finalFilename, ToastType.Err);
                                }
                            }

                            @Override
                            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                // A non-2xx reply closes the response and then takes the same
                                // cleanup path as a network failure.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    onFailure(call, new IOException("HTTP " + response.code()));
                                    return;
                                }
                                InputStream is = Objects.requireNonNull(response.body()).byteStream();
                                ContentResolver contentResolver = ReApp.c.getContentResolver();
                                // The body is copied in 2048-byte chunks; if openOutputStream
                                // returns null, nothing is written and no failure is reported.
                                try (OutputStream outputStream = contentResolver.openOutputStream(finalUri)) {
                                    if (outputStream != null) {
                                        byte[] buffer = new byte[2048];
                                        int len;
                                        while ((len = is.read(buffer)) != -1) {
                                            outputStream.write(buffer, 0, len);
                                        }
                                        outputStream.flush();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A write error also deletes the partly written MediaStore
                                    // entry through onFailure.
                                    onFailure(call, e);
                                } finally {
                                    is.close();
                                }
                            }
                        });
            } else {
                IMHistoryHelper.addRecord(0, 0, dataContent, "");

                copyToClipboard(dataContent);
            }
        }
    }

    /**
     * fpStr receives the sender's user_id and becomes the sender id when the message does not
     * carry one.
     */
    private void HandleChatMsg(String fpStr, String dataContent) {
        try {
            CCIMMsg imMsg = JSON.parseObject(dataContent, CCIMMsg.class);
            if (imMsg != null) {
                // Missing fields are filled in order: sid from the sender id, then sname from sid.
                if (imMsg.getSid() == null || imMsg.getSid().isEmpty()) imMsg.setSid(fpStr);
                if (imMsg.getSname() == null || imMsg.getSname().isEmpty())
                    imMsg.setSname(imMsg.getSid());

                // A target id ending in "_g" is used directly as the conversation id; otherwise
                // the id is derived from the sender and the local user's phone.
                if (imMsg.getConversation_id() == null || imMsg.getConversation_id().isEmpty()) {
                    if (imMsg.getToid() != null && imMsg.getToid().endsWith("_g"))
                        imMsg.setConversation_id(imMsg.getToid());
                    else imMsg.setConversation_id(IMManger.GetUserABConversationID(imMsg.getSid(), ReApp.LUInfo.getPhone()));
                }

                // Messages for blocked conversations are dropped before they are saved or posted.
                if(IMConvSettings.isBlocked(imMsg.getConversation_id())) return;

                boolean isSelfMessage = imMsg.getSid().equals(ReApp.LUInfo.getPhone());
                IMMsg msg = new IMMsg(
                        imMsg.getConversation_id(),
                        imMsg.getMsg_type(),
                        imMsg.getSid(),
                        imMsg.getToid(),
                        imMsg.getSname(),
                        imMsg.getToname(),
                        imMsg.getContent(),
                        imMsg.getStp(),
                        imMsg.getNote()
                );

                msg.setIs_send(1);

                // A message counts as read when its conversation is currently open or when the
                // local user sent it.
                boolean IsCurrentConversation = IMManger.CurrentConversationId.equals(imMsg.getConversation_id());
                if (IsCurrentConversation || isSelfMessage) msg.setIs_read(1);
                else msg.setIs_read(0);

                msg.setIs_self(isSelfMessage ? 1 : 0);
                msg.setLocal_path(imMsg.getLocal_path() == null ? "" : imMsg.getLocal_path());

                ReApp.db.save(msg);

                ReApp.eventPost(new BaseEvent(EventBusType.ChatMsgEvent, msg));

                // A notification is shown only for unread messages from others, while the service
                // runs in the background and the conversation is not muted.
                if (!IsCurrentConversation && !isSelfMessage && ReApp.isServiceBackground && !IMConvSettings.isMuted(imMsg.getConversation_id())) {
                    ReApp.NoService.updateNotification("收到新消息", imMsg.getSname() + "：" + formatString(imMsg.getContent()));
                }
            }
        } catch (Exception e) {
            ReApp.debug("聊天消息解析异常：" + e.getMessage());
        }
    }

    /**
     * Takes the text after the last dot, in lower case: "Report.PDF" gives "pdf", which maps to
     * application/pdf. With no dot, lastIndexOf returns -1, so the whole name is used, and
     * "README" falls to the default type.
     */
    public String getMimeTypeFromFileName(String filename) {
        if (filename == null || filename.isEmpty()) {
            return "application/octet-stream"; // 默认的二进制MIME类型
        }

        // 获取文件扩展名
        String extension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();

        // 匹配常见的文档类型
        switch (extension) {
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "pdf":
                return "application/pdf";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default:
                return "application/octet-stream"; // 默认的二进制MIME类型
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator suffix makes a sibling such as
     * Pictures2 fail the prefix test. If the paths cannot be resolved, the method returns false.
     */
    private static boolean isInsideDir(File baseDir, String name) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void copyUriToClipboard(Uri uri, boolean image) {
        // The clip holds the URI, not the file's bytes.
        ClipData clip = ClipData.newUri(ReApp.c.getContentResolver(), image ? "image" : "file", uri);
        ReApp.clipboard.setPrimaryClip(clip);
        Encapsulation.startVibration();

        // A notification is shown only while the service runs in the background; the vibration
        // above always fires.
        if (ReApp.isServiceBackground) {
            if (image) ReApp.NoService.updateNotification("PC发来图像消息", "图像内容已复制到剪切板");
            else ReApp.NoService.updateNotification("PC发来文件消息", "文件已复制到剪切板");
        }
    }

    public void copyToClipboard(String text) {
        // Copies the text and vibrates; a shortened preview is shown in a notification only while
        // the service runs in the background.
        ClipData clip = ClipData.newPlainText("edtext", text);
        ReApp.clipboard.setPrimaryClip(clip);
        Encapsulation.startVibration();

        if (ReApp.isServiceBackground) {
            ReApp.NoService.updateNotification("复制到剪切板", formatString(text));
        }
    }

    /**
     * Text longer than 10 characters becomes its first 10 characters plus "...", so 12 characters
     * become 10 + "..."; text of exactly 10 characters, and null, are returned unchanged.
     */
    public String formatString(String content) {
        if (content != null && content.length() > 10) {
            return content.substring(0, 10) + "...";
        } else {
            return content;
        }
    }

    @Override
    public void onErrorResponse(int errorCode, String errorMessage) {
        // Server error messages are only logged.
        ReApp.debug("【DEBUG_UI】收到服务端错误消息，errorCode=" + errorCode + ", errorMsg=" + errorMessage);
    }

    public void setGUI(MainActivityV2 GUI) {
        this.GUI = GUI;
    }

}
