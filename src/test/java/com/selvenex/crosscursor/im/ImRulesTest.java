/*
 * Checks rules of the IM and firm screens that show only in edge cases. These cover filtering and
 * blocking conversations, sending after the server ends the link, refusing a PC file path that
 * leaves its folder, the 300-record cap of the transfer history, and accepting a request into a
 * full firm. Each test builds its accounts and main screen through ImUi and drives the app with
 * TestHooks. It then checks views, the app's database, IMHistoryHelper or the server's request
 * logs.
 */
package com.selvenex.crosscursor.im;

import static com.selvenex.crosscursor.AppHost.click;
import static com.selvenex.crosscursor.AppHost.press;
import static com.selvenex.crosscursor.AppHost.shownText;
import static com.selvenex.crosscursor.AppHost.waitToast;
import static com.selvenex.crosscursor.im.ImUi.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.Function.IMChatRoomActivity;
import com.selvenex.crosscursor.Activity.Function.IMConversationActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.GroupManage;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.Notify;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Bean.IM.IMMsg;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.TestHooks;

/** The rules and error paths of the IM and team screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImRulesTest {

    @Test
    public void theSearchFiltersTheListABlockedConversationDropsMessagesAndTheOpenOneIsRead() {
        String me = newPhone(), b = newPhone(), c = newPhone();
        signUp(b, "陈律师");
        signUp(c, "林律师");
        MainActivityV2 main = mainScreen(me, "周律师");
        TestHooks.imLogin(b);
        TestHooks.imLogin(c);
        String convB = IMManger.GetUserABConversationID(me, b), convC = IMManger.GetUserABConversationID(me, c);
        // One base time, with later messages a millisecond apart, fixes the order of the messages.
        long t = System.currentTimeMillis();
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", convB, "第一条", t), 1001);
        TestHooks.imSend(c, me, chatMsg(c, "林律师", me, "周律师", convC, "开会", t + 1), 1001);
        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        // Both conversations must be listed before the search starts, or a missing row later would
        // prove nothing.
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null && row(rv, "林律师") != null, 10000));

        // the search box keeps the conversations whose name or last message holds the words
        EditText search = list.findViewById(R.id.im_search_et);
        search.setText("林律");
        // "林律" matches only C's contact name.
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") == null && row(rv, "林律师") != null, 10000));
        search.setText("第一");
        // "第一" matches only B's last message 第一条, so the search also covers message text, not just
        // names.
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null && row(rv, "林律师") == null, 10000));
        search.setText("");
        // Emptying the box brings both rows back.
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null && row(rv, "林律师") != null, 10000));

        row(rv, "陈律师").performLongClick();
        AppHost.idle();
        // The long-press menu's 屏蔽消息 item blocks B, after which the row shows 已屏蔽.
        pickItem(waitAlert("屏蔽消息"), "屏蔽消息");
        assertTrue(AppHost.waitFor(() -> shownText(row(rv, "陈律师")).contains("已屏蔽"), 10000));

        // B's next message is dropped; C's, sent after it over the same link, arrives in C's open room
        click(row(rv, "林律师"));
        // C's room is opened first, so C's next message arrives in the open conversation.
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", convB, "被屏蔽的", t + 2), 1001);
        // C's message is sent after B's. Once it shows, B's has been handled too, which makes the
        // empty lookup below meaningful.
        TestHooks.imSend(c, me, chatMsg(c, "林律师", me, "周律师", convC, "三点开始", t + 3), 1001);
        assertTrue(AppHost.waitFor(() -> shownText(room.findViewById(R.id.im_chat_rv)).contains("三点开始"), 10000));
        assertTrue(ReApp.db.findAllByWhere(IMMsg.class, "content='被屏蔽的'").isEmpty());
        // is_read is 1 because the message arrived while its room was open.
        assertEquals(1, ReApp.db.findAllByWhere(IMMsg.class, "content='三点开始'").get(0).getIs_read());
        room.finish();
        AppHost.idle();
        // After leaving the room, the list hides C's unread count.
        assertTrue(AppHost.waitFor(() -> row(rv, "林律师").findViewById(R.id.im_conv_unread_tv).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void aLinkTheServerClosedFailsTheSendPlainly() {
        String me = newPhone(), b = newPhone();
        signUp(b, "陈律师");
        MainActivityV2 main = mainScreen(me, "周律师");
        TestHooks.imLogin(b);
        String conv = IMManger.GetUserABConversationID(me, b);
        TestHooks.imSend(b, me, chatMsg(b, "陈律师", me, "周律师", conv, "在吗", System.currentTimeMillis()), 1001);
        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null, 10000));
        click(row(rv, "陈律师"));
        IMChatRoomActivity room = (IMChatRoomActivity) waitNext(list);

        // The server ends the phone's link with a reason, which the app repeats in its offline
        // dialog.
        TestHooks.imKickout(me, 3, "服务器维护");
        assertNotNull(waitDialog("已离线，会话已断开（Reason=\"服务器维护\"）！"));
        ((EditText) room.findViewById(R.id.im_input_ed)).setText("在的");
        click(room.findViewById(R.id.im_send_msg_bt));
        // Sending on the closed link must show a failure toast rather than appear to succeed.
        assertTrue(waitToast("发送失败，请检查IM连接"));
        // B's inbox holds no data line with the text, so nothing reached the server.
        assertFalse(dataLines(b).toJSONString().contains("在的"));
        // The room still holds only B's first message; the failed one was not added.
        assertEquals(1, ((RecyclerView) room.findViewById(R.id.im_chat_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aPcFileNamedOutsideItsFolderIsRefused() {
        String phone = newPhone();
        MainActivityV2 main = mainScreen(phone, "孙律师");
        TestHooks.imLogin(phone + "_pc");
        int before = IMHistoryHelper.getRecords().size();
        TestHooks.putBucketObject("x.png", new byte[]{1, 2, 3});
        // The path climbs out of the scan folder with ../ while x.png does exist in the bucket, so
        // only the path rule can refuse it.
        TestHooks.imSend(phone + "_pc", phone, Constant.BosScanFilePath + "../x.png", -1);
        // Text sent after the file lets the wait below end once the later message has been
        // handled.
        TestHooks.imSend(phone + "_pc", phone, "之后的文字", -1);
        assertTrue(AppHost.waitFor(() -> IMHistoryHelper.getRecords().size() == before + 1, 10000));
        // A condition that never holds makes waitFor simply pass 500 ms, giving a late record from
        // the file time to appear.
        AppHost.waitFor(() -> false, 500);
        assertEquals(before + 1, IMHistoryHelper.getRecords().size());
        // The one new record is the text, so the file made none.
        assertEquals("之后的文字", IMHistoryHelper.getRecords().get(before).content);
        // The bucket's request log for x.png has no GET, so the file was never fetched.
        assertFalse(JSON.parseArray(TestHooks.received("x.png")).toJSONString().contains("GET"));
    }

    @Test
    public void theTransferHistoryKeepsTheLatest300() {
        // 302 records are added, with direction alternating 1 and 0 and a null path.
        for (int i = 1; i <= 302; i++) IMHistoryHelper.addRecord(i % 2, 0, "记录" + i, null);
        java.util.List<com.selvenex.crosscursor.Bean.IM.ChatMsgRecord> rs = IMHistoryHelper.getRecords();
        assertEquals(300, rs.size());
        // With a cap of 300, the two oldest, 记录1 and 记录2, are dropped; the list runs from 记录3 to
        // the newest.
        assertEquals("记录3", rs.get(0).content);
        assertEquals("记录302", rs.get(299).content);
        // A null path reads back as an empty string.
        assertEquals("", rs.get(299).path);
    }

    @Test
    public void acceptingIntoAFullFirmKeepsTheRequestOpen() {
        String me = newPhone(), applicant = newPhone();
        signUp(applicant, "吴律师");
        // The number before * in the note is the firm asked for, as TeamTest's accepted "1*"
        // request shows; firm 3 is the full one.
        TestHooks.linkmanMsg(0, applicant, "吴律师", me, "3*想加入");
        MainActivityV2 main = mainScreen(me, "周律师");
        GroupManage gm = (GroupManage) openTool(main, R.id.group_manage_bt);
        click(gm.findViewById(R.id.notify_bt));
        Notify notify = (Notify) waitNext(gm);
        RecyclerView rv = notify.findViewById(R.id.linkman_msg_lsv);
        // Both the adapter count and the laid-out children are awaited, so getChildAt(0) below
        // finds the row.
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1, 10000));
        click(rv.getChildAt(0).findViewById(R.id.pos_bt));
        press(waitDialog("是否准许TA进入？"), "确定", false);
        assertTrue(waitToast("律所人数已满！"));
        // The request stays open: its options layout is still shown and the dealt layout is
        // hidden.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.fs_opt_lay).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.deal_lay).getVisibility());
        // On the server the applicant still has firm_id 0, in no firm.
        assertEquals(0, JSON.parseObject(TestHooks.user(applicant)).getIntValue("firm_id"));
    }
}
