/*
 * Exercises the firm screens reached from the tools tab. These are GroupManage's member list with
 * its letter side bar and filter, changing firm through ChooseFirm, and the Notify list, where a
 * super account answers join and friend requests and loads older notices. Accounts and firm
 * membership are made on the server through ImUi and TestHooks before the main screen logs in.
 * Results are read from views, ReApp.LUInfo, the server's user records and its request logs. The
 * tap helper clicks a ListView row by position and lets the main looper run.
 */
package com.selvenex.crosscursor.im;

import static com.selvenex.crosscursor.AppHost.click;
import static com.selvenex.crosscursor.AppHost.press;
import static com.selvenex.crosscursor.AppHost.pull;
import static com.selvenex.crosscursor.AppHost.shownText;
import static com.selvenex.crosscursor.AppHost.waitToast;
import static com.selvenex.crosscursor.im.ImUi.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.ChooseFirm;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.GroupManage;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.Notify;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** The firm: member directory, changing firm, contact and firm notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TeamTest {

    /**
     * Seventeen names whose pinyin initials run from A to Y, none with E, and 安 and 高 the only A
     * and G, so the order and sections of the list are known.
     */
    private static final String[] NAMES = {"安律师", "白律师", "陈律师", "邓律师", "范律师", "高律师", "韩律师", "蒋律师",
            "孔律师", "林律师", "马律师", "宁律师", "欧律师", "潘律师", "王律师", "徐律师", "杨律师"};

    @Test
    public void membersAreListedByLetterWithSideBarAndFilter() {
        // firm 3 (full: no one joins it through the app), so that only these are its members
        for (String n : NAMES) colleague(newPhone(), n, 3);
        MainActivityV2 main = mainScreen(newPhone(), "周律师", 3);
        GroupManage gm = (GroupManage) openTool(main, R.id.group_manage_bt);
        ListView lsv = gm.findViewById(R.id.friend_listview);
        // The list holds the 17 colleagues plus the logged-in 周律师, so 18 rows.
        assertTrue(AppHost.waitFor(() -> lsv.getAdapter().getCount() == NAMES.length + 1, 10000));
        AppHost.idle();
        // The first row shows the section letter, the name and the role that colleague gave.
        assertEquals("A\n安律师\n律师\n", shownText(lsv.getChildAt(0)));

        // touching G on the side bar shows it large and brings 高律师 (the first G) to the top
        View bar = gm.findViewById(R.id.colleague_sidebar);
        // The bar is split into 27 equal slots; 6.5 slots down is the middle of slot 6 counting
        // from 0, which is G when the slots start at A.
        float y = (6 + 0.5f) * bar.getHeight() / 27;
        // The down touch shows the letter in the large view; the up touch below hides it again.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        AppHost.idle();
        TextView big = gm.findViewById(R.id.dialog);
        assertEquals(View.VISIBLE, big.getVisibility());
        assertEquals("G", big.getText().toString());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        AppHost.idle();
        // 高律师 is at position 5, after 安, 白, 陈, 邓 and 范, since no name starts with E.
        assertEquals(5, lsv.getFirstVisiblePosition());
        assertNotEquals(View.VISIBLE, big.getVisibility());

        // the filter: by name, by pinyin, and nothing found
        EditText filter = gm.findViewById(R.id.filter_edit);
        filter.setText("林");
        AppHost.idle();
        // Only 林律师 contains 林.
        assertEquals(1, lsv.getAdapter().getCount());
        // The filter also matches pinyin, so "wang" finds 王律师.
        filter.setText("wang");
        AppHost.idle();
        assertEquals("王律师", ((com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo) lsv.getAdapter().getItem(0)).getName());
        filter.setText("xyz");
        AppHost.idle();
        assertEquals(0, lsv.getAdapter().getCount());
        // With no match, the no-friends layout is shown.
        assertEquals(View.VISIBLE, gm.findViewById(R.id.title_layout_no_friends).getVisibility());
    }

    @Test
    public void aMemberChangesFirmAtOnceOrByApplication() {
        String me = newPhone();
        // The user starts in firm 1, which the firm list shows first as 正衡.
        MainActivityV2 main = mainScreen(me, "周律师", 1);
        GroupManage gm = (GroupManage) openTool(main, R.id.group_manage_bt);
        click(gm.findViewById(R.id.change_firm_bt));
        ChooseFirm cf = (ChooseFirm) waitNext(gm);
        ListView firms = cf.findViewById(R.id.firm_listview);
        // Three firms are listed; the idle after the wait lays out the rows before tap uses
        // getChildAt.
        assertTrue(AppHost.waitFor(() -> firms.getAdapter() != null && firms.getAdapter().getCount() == 3, 10000));
        AppHost.idle();

        tap(firms, 0); // 正衡: already a member
        assertTrue(waitToast("您已是该团队成员！"));
        tap(firms, 2); // 致远: no places left
        assertTrue(waitToast("该团队已达最大人员承载数量！"));
        tap(firms, 1); // 明德: takes members at once
        // 明德 takes members at once, so the confirm leads straight to 加入成功 instead of an
        // application notice.
        android.app.Dialog ask = waitDialog("是否申请加入 明德律师事务所 ？");
        ((EditText) ask.findViewById(R.id.dialog_ed)).setText("希望加入");
        press(ask, "确定", false);
        press(waitDialog("加入成功"), "确定", false);
        // Both the app's stored user and the server's record now have firm 2.
        assertEquals(2, ReApp.LUInfo.getFirm_id());
        assertEquals(2, JSON.parseObject(TestHooks.user(me)).getIntValue("firm_id"));
        // ChooseFirm closes itself after a successful join.
        assertTrue(cf.isFinishing());

        // 正衡 has a super account: an application waits for it, once
        click(gm.findViewById(R.id.change_firm_bt));
        // A new ChooseFirm is opened each time, because the previous one has finished.
        ChooseFirm again = (ChooseFirm) waitNext(gm);
        ListView firms2 = again.findViewById(R.id.firm_listview);
        assertTrue(AppHost.waitFor(() -> firms2.getAdapter() != null && firms2.getAdapter().getCount() == 3, 10000));
        AppHost.idle();
        tap(firms2, 0);
        press(waitDialog("是否申请加入 正衡律师事务所 ？"), "确定", false);
        press(waitDialog("已经向律所管理员提交申请"), "确定", false);
        // The application names firm 1 as its target.
        assertEquals("1", lastReceived("Main/ApplyChangeFirm", me).getString("to_firm_id"));
        click(gm.findViewById(R.id.change_firm_bt));
        ChooseFirm third = (ChooseFirm) waitNext(gm);
        ListView firms3 = third.findViewById(R.id.firm_listview);
        assertTrue(AppHost.waitFor(() -> firms3.getAdapter() != null && firms3.getAdapter().getCount() == 3, 10000));
        AppHost.idle();
        tap(firms3, 0);
        press(waitDialog("是否申请加入 正衡律师事务所 ？"), "确定", false);
        // A second application to the same firm is refused with 请勿重复申请.
        assertNotNull(waitDialog("请勿重复申请"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSuperAccountPagesNotificationsAndAnswersRequests() throws Exception {
        String me = newPhone(), applicant = newPhone(), friend = newPhone();
        signUp(applicant, "吴律师");
        signUp(friend, "郑律师");
        // Ten system notices come first, then a join request and a friend request. The list shows
        // the newest first, so the friend request is row 0 and the join request row 1.
        for (int i = 1; i <= 10; i++) TestHooks.linkmanMsg(2, "", "系统", me, "第" + i + "条通知");
        // The note asks for firm 1; the screen shows only the text after the *.
        String join = TestHooks.linkmanMsg(0, applicant, "吴律师", me, "1*希望加入贵所");
        String request = TestHooks.linkmanMsg(1, friend, "郑律师", me, "同为仲裁员");
        MainActivityV2 main = mainScreen(me, "周律师", 1);
        GroupManage gm = (GroupManage) openTool(main, R.id.group_manage_bt);
        click(gm.findViewById(R.id.notify_bt));
        Notify notify = (Notify) waitNext(gm);
        RecyclerView rv = notify.findViewById(R.id.linkman_msg_lsv);
        // The first page holds 10 of the 12 messages.
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 10, 10000));
        AppHost.idle();
        assertTrue(shownText(rv.getChildAt(0)).contains("好友申请备注：同为仲裁员"));
        assertTrue(shownText(rv.getChildAt(1)).contains("加入团队申请备注：希望加入贵所"));
        AppHost.screen(notify, "team_notifications");

        // accept the join request: the applicant is in the firm
        click(rv.getChildAt(1).findViewById(R.id.pos_bt));
        press(waitDialog("是否准许TA进入？"), "确定", false);
        // The row's dealt layout appears once the server has accepted.
        assertTrue(AppHost.waitFor(() -> rv.getChildAt(1).findViewById(R.id.deal_lay).getVisibility() == View.VISIBLE, 10000));
        // The applicant now has firm_id 1, the firm named in the note.
        assertEquals(1, JSON.parseObject(TestHooks.user(applicant)).getIntValue("firm_id"));
        JSONObject changed = JSON.parseArray(TestHooks.received("Main/ChangeUserFirm")).stream().map(o -> (JSONObject) o)
                .filter(o -> applicant.equals(o.getString("phone"))).findFirst().get();
        // The ChangeUserFirm request carries the join message's id and opt "y".
        assertEquals(JSON.parseObject(join).getString("id"), changed.getString("id"));
        assertEquals("y", changed.getString("opt"));

        // refuse the friend request
        click(rv.getChildAt(0).findViewById(R.id.neg_bt));
        press(waitDialog("是否拒绝TA的好友申请？"), "确定", false);
        assertTrue(AppHost.waitFor(() -> rv.getChildAt(0).findViewById(R.id.deal_lay).getVisibility() == View.VISIBLE, 10000));
        // The refusal is found by the friend request's id, compared as a string, and its opt must
        // be "n".
        assertEquals("n", JSON.parseArray(TestHooks.received("Main/DealAddFriendApply")).stream().map(o -> (JSONObject) o)
                .filter(o -> o.getString("id").equals(String.valueOf(JSON.parseObject(request).getIntValue("id")))).findFirst().get().getString("opt"));

        // the older notices come with load more
        rv.scrollToPosition(9);
        AppHost.idle();
        // Pulling the refresh layout by -800 after scrolling to the last row asks for more.
        pull(notify.findViewById(R.id.linkman_msg_refreshlayout), -800);
        // Load more adds the two oldest notices, 12 in all.
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 12, 10000));
        // The load-more request starts at the id of row 9, the last row of the first page.
        assertEquals(String.valueOf(((com.selvenex.crosscursor.Bean.Firm.LinkmanMsg) notify.Datas.get(9)).getId()),
                lastReceived("Main/GetMoreLinkmanMsg", me).getString("start_at"));
    }

    /**
     * Passes the position as the row id too. The row must already be laid out, since
     * ListView.getChildAt counts only the views on screen.
     */
    private static void tap(ListView lv, int position) {
        lv.performItemClick(lv.getChildAt(position), position, position);
        AppHost.idle();
    }
}
