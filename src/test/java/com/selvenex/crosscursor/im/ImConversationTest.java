/*
 * Exercises the IM conversation list and the chat room through the ImUi and AppHost helpers,
 * backed by TestHooks. Each test registers fresh phones, injects messages or bucket objects
 * through TestHooks, opens IMConversationActivity from the main screen's toolbox, and then checks
 * both the screens and what the backend recorded: the requests it received, and the data lines
 * that a logged-in IM client (dataLines) got. The group test runs the long-press menu in a fixed
 * order, and each step looks the row up by the name the previous step gave it. File and picture
 * messages carry URLs made of a Constant prefix plus the bucket key after its folder, and the
 * checks strip that prefix to find the object.
 */
package com.selvenex.crosscursor.im;

import static com.selvenex.crosscursor.AppHost.all;
import static com.selvenex.crosscursor.AppHost.click;
import static com.selvenex.crosscursor.AppHost.pull;
import static com.selvenex.crosscursor.AppHost.shownText;
import static com.selvenex.crosscursor.AppHost.waitToast;
import static com.selvenex.crosscursor.im.ImUi.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Function.IMChatRoomActivity;
import com.selvenex.crosscursor.Activity.Function.IMConversationActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.server.TestHooks;

/**
 * The conversation list (groups with the firm's members, the long-press menu) and the chat room
 * (send and receive, history paging), from the toolbox's IM button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImConversationTest {

    /**
     * Only b is ticked when the group is made and c is added later, so the CreateGroup payload
     * must list b and not c.
     */
    @Test
    public void groupsAreMadeWithColleaguesAndManagedFromTheMenu() {
        String me = newPhone(), b = newPhone(), c = newPhone();
        colleague(b, "陈律师", 1);
        colleague(c, "林律师", 1);
        MainActivityV2 main = mainScreen(me, "周律师", 1);
        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);

        click(list.findViewById(R.id.im_new_group_bt));
        answer(waitAlert("新建群聊"), "并购项目组");
        // The member picker's title carries the new group's name; ticking b and confirming with no
        // text creates the group.
        android.app.AlertDialog pick = waitAlert("选择群成员：并购项目组");
        tick(pick, b);
        answer(pick, null);
        assertTrue(waitToast("群创建成功"));
        assertTrue(AppHost.waitFor(() -> row(rv, "并购项目组") != null, 10000));
        // The received log can hold CreateGroup requests from other tests, so the one whose
        // owner_phone is me is picked; get() fails the test if there is none.
        JSONObject made = JSON.parseArray(TestHooks.received("Im/CreateGroup")).stream().map(o -> (JSONObject) o)
                .filter(o -> me.equals(o.getString("owner_phone"))).findFirst().get();
        assertTrue(made.getString("members").contains(b));
        assertFalse(made.getString("members").contains(c));

        // a message in the group reaches the member over IM
        TestHooks.imLogin(b);
        click(row(rv, "并购项目组"));
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);
        ((EditText) room.findViewById(R.id.im_input_ed)).setText("大家好");
        click(room.findViewById(R.id.im_send_msg_bt));
        assertTrue(AppHost.waitFor(() -> dataLines(b).toJSONString().contains("大家好"), 10000));
        // The room is closed and the looper idled, so the long-presses below act on the list
        // activity.
        room.finish();
        AppHost.idle();

        longPress(rv, "并购项目组");
        pickItem(waitAlert("置顶"), "置顶");
        // A pinned group shows "置顶" in its row text.
        assertTrue(AppHost.waitFor(() -> shownText(row(rv, "并购项目组")).contains("置顶"), 10000));

        longPress(rv, "并购项目组");
        pickItem(waitAlert("拉人入群"), "拉人入群");
        android.app.AlertDialog more = waitAlert("拉人入群：并购项目组");
        tick(more, c);
        answer(more, null);
        assertTrue(waitToast("成员已加入群聊"));
        // The AddGroupMembers request must name c, the member ticked in the second picker.
        assertTrue(TestHooks.received("Im/AddGroupMembers").contains(c));

        longPress(rv, "并购项目组");
        pickItem(waitAlert("修改群名"), "修改群名");
        // From here on the row is looked up by the new name "并购二组".
        answer(waitAlert("修改群名"), "并购二组");
        assertTrue(AppHost.waitFor(() -> row(rv, "并购二组") != null, 10000));

        longPress(rv, "并购二组");
        pickItem(waitAlert("设置备注名"), "设置备注名");
        answer(waitAlert("设置备注名：并购二组"), "项目组");
        // The remark name replaces the group name in the list, so the row with the old name must
        // be gone.
        assertTrue(AppHost.waitFor(() -> row(rv, "项目组") != null && row(rv, "并购二组") == null, 10000));

        longPress(rv, "项目组");
        pickItem(waitAlert("退群"), "退群");
        answer(waitAlert("确定退出该群聊吗？"), null);
        assertTrue(waitToast("已退出群聊"));
        // me's last QuitGroup request is checked; its group_id must end in "_g".
        assertTrue(lastReceived("Im/QuitGroup", me).getString("group_id").endsWith("_g"));
    }

    @Test
    public void aChatSendsAndReceivesText() {
        String me = newPhone(), b = newPhone();
        signUp(b, "陈律师");
        MainActivityV2 main = mainScreen(me, "周律师");
        TestHooks.imLogin(b);
        // The same pair conversation id goes into the injected message and is compared with the
        // conversation_id of the message me sends.
        String conv = IMManger.GetUserABConversationID(me, b);
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, "下午三点开庭", System.currentTimeMillis()), 1001);

        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null, 10000));
        // The row text puts its fields on separate lines, so "下午三点开庭\n1\n" pins the last message
        // followed by an unread count of 1.
        assertTrue(shownText(row(rv, "陈律师")).contains("下午三点开庭\n1\n")); // last message, one unread

        click(row(rv, "陈律师"));
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);
        ViewGroup chat = room.findViewById(R.id.im_chat_rv);
        assertTrue(AppHost.waitFor(() -> shownText(chat).contains("下午三点开庭"), 10000));

        ((EditText) room.findViewById(R.id.im_input_ed)).setText("收到，准时到");
        click(room.findViewById(R.id.im_send_msg_bt));
        assertTrue(AppHost.waitFor(() -> dataLines(b).toJSONString().contains("收到，准时到"), 10000));
        // Each data line holds the message as a JSON string under "data", which is parsed a second
        // time.
        JSONObject sent = JSON.parseObject(((JSONObject) dataLines(b).get(dataLines(b).size() - 1)).getString("data"));
        assertEquals(conv, sent.getString("conversation_id"));
        assertEquals(me, sent.getString("sid"));
        assertTrue(AppHost.waitFor(() -> shownText(chat).contains("收到，准时到"), 10000));

        // a reply while the room is open shows at once
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, "好的", System.currentTimeMillis()), 1001);
        // The reply must reach the open room without reopening it.
        assertTrue(AppHost.waitFor(() -> shownText(chat).contains("好的"), 10000));
    }

    @Test
    public void aChatSendsAndOpensImagesAndFilesThroughTheBucket() throws Exception {
        // Message types 1 and 3 are the ones this test uses for a picture and a file, matching the
        // lastFrom(b, 1) and lastFrom(b, 3) checks below.
        String me = newPhone(), b = newPhone();
        signUp(b, "陈律师");
        MainActivityV2 main = mainScreen(me, "周律师");
        TestHooks.imLogin(b);
        String conv = IMManger.GetUserABConversationID(me, b);
        // The picture's URL is BosIMFilePath plus the key after "imFile/"; the same mapping is
        // undone at the end of this test.
        String photo = Constant.BosIMFilePath + "im_" + b + "_0_现场.png";
        TestHooks.putBucketObject("imFile/im_" + b + "_0_现场.png", Files.readAllBytes(picture("现场.png").toPath()));
        // The picture is timed one second earlier, so the PDF is the last message and the row
        // previews it as "[文件] 起诉状.pdf".
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, 1, photo, "现场.png", System.currentTimeMillis() - 1000), 1001);
        TestHooks.putBucketObject("imFile/im_" + b + "_1_起诉状.pdf", "%PDF-1.4 起诉状".getBytes("UTF-8"));
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, 3,
                Constant.BosIMFilePath + "im_" + b + "_1_起诉状.pdf", "起诉状.pdf", System.currentTimeMillis()), 1001);

        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null && shownText(row(rv, "陈律师")).contains("[文件] 起诉状.pdf"), 10000));
        click(row(rv, "陈律师"));
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);

        // a received file downloads into the app's folder and opens
        click(shown(room.findViewById(R.id.im_chat_rv), R.id.im_other_file_lay));
        File got = new File(Constant.FILE_FOLDER + "起诉状.pdf");
        assertTrue(AppHost.waitFor(() -> got.exists(), 10000));
        // waitStarted skips intents started before the viewer, such as a permission request.
        Intent view = waitStarted(room);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // a received picture opens in the picture browser
        click(shown(room.findViewById(R.id.im_chat_rv), R.id.im_other_img));
        Intent browse = org.robolectric.Shadows.shadowOf(room).getNextStartedActivity();
        assertEquals(BrowsePictureActivity.class.getName(), browse.getComponent().getClassName());
        // The browser gets a one-element list holding the received picture's URL.
        assertEquals(java.util.Collections.singletonList(photo), browse.getStringArrayListExtra("img_paths"));

        // an image from the gallery goes to the bucket, the peer gets its URL
        click(room.findViewById(R.id.im_img_bt));
        // The gallery pick is answered with RESULT_OK and a file Uri in the intent data.
        answerPicker(room, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("court.png"))));
        assertTrue(AppHost.waitFor(() -> lastFrom(b, 1) != null, 10000));
        String url = lastFrom(b, 1).getString("content");
        assertTrue(url.startsWith(Constant.BosIMFilePath));
        // Stripping the BosIMFilePath prefix gives the key under "imFile/", and that object must
        // exist in the bucket.
        assertNotNull(TestHooks.bucketObject("imFile/" + url.substring(Constant.BosIMFilePath.length())));

        // a document from the file chooser likewise, named in the note
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "代理词.docx");
        Files.write(doc.toPath(), "代理词".getBytes("UTF-8"));
        click(room.findViewById(R.id.im_file_bt));
        // The file chooser is answered with result code 3 and the document's path in the
        // "wps_file_path" extra.
        answerPicker(room, 3, new Intent().putExtra("wps_file_path", doc.getPath()));
        assertTrue(AppHost.waitFor(() -> lastFrom(b, 3) != null, 10000));
        // The file message carries the document's name in its note.
        assertEquals("代理词.docx", lastFrom(b, 3).getString("note"));
        assertNotNull(TestHooks.bucketObject("imFile/" + lastFrom(b, 3).getString("content").substring(Constant.BosIMFilePath.length())));
    }

    /** The shown view of that id under root (rows of other message types hold it hidden). */
    private static android.view.View shown(android.view.View root, int id) {
        // The lookup walks every view under root; get() fails the test if no visible view has that
        // id.
        return all(root, android.view.View.class).stream().filter(v -> v.getId() == id && v.isShown()).findFirst().get();
    }

    /** The last chat message of that type that the test client uid got, or null. */
    private static JSONObject lastFrom(String uid, int type) {
        // Every data line is scanned and a later match replaces an earlier one, so the result is
        // the most recent message of that type.
        JSONObject found = null;
        for (Object o : dataLines(uid)) {
            JSONObject m = JSON.parseObject(((JSONObject) o).getString("data"));
            // Lines whose data parses to null are skipped.
            if (m != null && m.getIntValue("msg_type") == type) found = m;
        }
        return found;
    }

    /** The next ACTION_VIEW intent that the activity starts (a permission request may come before). */
    private static Intent waitStarted(Activity a) {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        Intent[] seen = new Intent[1];
        AppHost.waitFor(() -> {
            Intent i;
            // Each poll drains every started intent and keeps the last ACTION_VIEW one; all others
            // are dropped.
            while ((i = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) seen[0] = i;
            }
            return seen[0] != null;
        }, 10000);
        // The result of waitFor is not checked, so this assertion is what fails on a timeout.
        assertNotNull(seen[0]);
        return seen[0];
    }

    @Test
    public void aRoomWithoutLocalMessagesPagesTheServerHistory() {
        String me = newPhone(), b = newPhone();
        signUp(b, "陈律师");
        MainActivityV2 main = mainScreen(me, "周律师");
        TestHooks.imLogin(b);
        String conv = IMManger.GetUserABConversationID(me, b);
        long t0 = System.currentTimeMillis() - 3600_000;
        // Times run from t0+1000 to t0+25000 ms, one second apart, so "第1条" is the oldest message,
        // at t0+1000.
        for (int i = 1; i <= 25; i++) {
            TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, "第" + i + "条", t0 + i * 1000L), 1001);
        }
        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null && shownText(row(rv, "陈律师")).contains("第25条"), 10000));

        // the messages are deleted from the phone; the server still has them
        longPress(rv, "陈律师");
        pickItem(waitAlert("删除会话"), "删除会话");
        answer(waitAlert("删除会话"), null);
        assertTrue(waitToast("会话已删除"));
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null, 10000));

        click(row(rv, "陈律师"));
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);
        androidx.recyclerview.widget.RecyclerView chat = room.findViewById(R.id.im_chat_rv);
        // The first server page holds 20 messages, the newest ones ("第6条" to "第25条"), so position
        // 0 shows "第6条".
        assertTrue(AppHost.waitFor(() -> chat.getAdapter().getItemCount() == 20, 10000));
        chat.scrollToPosition(0);
        AppHost.idle();
        assertTrue(shownText(chat).contains("第6条"));

        // The first pull loads the five older messages: 20 + 5 = 25.
        pull(room.findViewById(R.id.im_refresh_lay), 800);
        assertTrue(AppHost.waitFor(() -> chat.getAdapter().getItemCount() == 25, 10000));
        AppHost.idle();
        assertTrue(shownText(chat).contains("第1条"));
        chat.scrollToPosition(0);
        // waitFor with a condition that never holds works as a 600 ms pause.
        AppHost.waitFor(() -> false, 600); // the header slides back
        // A second pull finds nothing older; its request's before_stp is the oldest loaded time,
        // t0+1000.
        pull(room.findViewById(R.id.im_refresh_lay), 800);
        assertTrue(waitToast("没有更多历史消息"));
        assertEquals(String.valueOf(t0 + 1000L), lastReceived("Im/GetChatHistory", me).getString("before_stp"));
    }

    /**
     * Waits for the row, long-clicks it, then idles so that the menu dialog appears.
     */
    private static void longPress(ViewGroup rv, String part) {
        AppHost.waitFor(() -> row(rv, part) != null, 10000);
        row(rv, part).performLongClick();
        AppHost.idle();
    }
}
