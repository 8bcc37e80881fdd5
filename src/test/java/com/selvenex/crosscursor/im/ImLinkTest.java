/*
 * Drives the main screen against the IM server behind TestHooks and checks what the app shows and
 * stores. Each test takes a fresh phone from ImUi.newPhone and logs the main screen in with
 * ImUi.mainScreen. It then makes the server act: a PC client logs in, sends, pushes or logs the
 * same uid in elsewhere. It polls with AppHost.waitFor until the views, ReApp statics, clipboard,
 * database or notifications show the result. Two helpers read evidence back: notified scans the
 * shadow NotificationManager, and synCount counts the user-sync requests the server logged for one
 * phone.
 */
package com.selvenex.crosscursor.im;

import static com.selvenex.crosscursor.AppHost.click;
import static com.selvenex.crosscursor.AppHost.press;
import static com.selvenex.crosscursor.im.ImUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.Function.IMConversationActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Bean.IM.ChatMsgRecord;
import com.selvenex.crosscursor.Bean.IM.IMMsg;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Service.CrossCursorService;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.List;

import standin.server.TestHooks;

/**
 * The IM link of the main screen: login, the phone and PC lights, what the PC
 * sends, reconnect, the kick-out, and the pushes MainActivityV2 handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImLinkTest {

    @Test
    public void mainScreenLogsInFollowsThePcAndReconnects() {
        String phone = newPhone();
        MainActivityV2 main = mainScreen(phone, "王律师");
        // Right after mainScreen returns, the phone is logged in, so its own light is on; no PC
        // client has logged in yet.
        assertTrue(main.findViewById(R.id.mobile_status_light).isEnabled());
        assertFalse(main.findViewById(R.id.pc_status_light).isEnabled());

        // the paired PC comes on line: the server's equipment_xline push lights the PC light
        TestHooks.imLogin(phone + "_pc");
        // The PC's uid is the phone number with "_pc" appended. The wait also checks
        // ReApp.is_pc_onlie, so both the view and the shared flag must be updated.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.pc_status_light).isEnabled() && ReApp.is_pc_onlie, 10000));

        // text from the PC lands on the clipboard and in the transfer history
        TestHooks.imSend(phone + "_pc", phone, "借款合同第三条", -1);
        ClipboardManager cb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Polls because delivery is asynchronous; contentEquals compares the clip's CharSequence
        // with the string without converting it.
        assertTrue(AppHost.waitFor(() -> cb.hasPrimaryClip() && "借款合同第三条".contentEquals(cb.getPrimaryClip().getItemAt(0).getText()), 10000));
        List<ChatMsgRecord> records = IMHistoryHelper.getRecords();
        // The newest transfer record is at the end of the list, as
        // theTransferHistoryKeepsTheLatest300 in ImRulesTest also shows.
        ChatMsgRecord last = records.get(records.size() - 1);
        assertEquals("借款合同第三条", last.content);
        // Direction 0 is what text received from the PC is stored with.
        assertEquals(0, last.direction);

        TestHooks.imLogout(phone + "_pc");
        // Logging the PC client out must turn the PC light off again.
        assertTrue(AppHost.waitFor(() -> !main.findViewById(R.id.pc_status_light).isEnabled(), 10000));

        // reconnect from the popup under the online indicator: off line, then on line again
        click(main.findViewById(R.id.online_info_lay));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(pop.getContentView().findViewById(R.id.reonlie_bt));
        // The reconnect first drops the login, which both the server's online list and the phone
        // light show.
        assertTrue(AppHost.waitFor(() -> !online(phone), 10000));
        assertFalse(main.findViewById(R.id.mobile_status_light).isEnabled());
        // Two idleFor steps advance the main looper's clock by four seconds in total, with
        // AppHost.idle between them, so that work the app posts with a delay for the re-login can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The phone counts as online again only when the server lists it and the light is back on.
        assertTrue(AppHost.waitFor(() -> online(phone) && main.findViewById(R.id.mobile_status_light).isEnabled(), 10000));

        // disconnect from the same popup
        click(main.findViewById(R.id.online_info_lay));
        // The popup is fetched afresh after the second click, not reused from the reconnect step.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.diconnect_bt));
        assertTrue(AppHost.waitFor(() -> !online(phone), 10000));
        assertFalse(main.findViewById(R.id.mobile_status_light).isEnabled());
        // After a deliberate disconnect the login flag is cleared as well as the light.
        assertFalse(ReApp.isLoginIM);
    }

    @Test
    public void theSameUserLoggingInElsewhereKicksThePhoneOut() {
        String phone = newPhone();
        MainActivityV2 main = mainScreen(phone, "赵律师");
        // A second client logging in under the phone's own uid is what the app sees as the same
        // account on another device.
        TestHooks.imLogin(phone);
        // The kick-out dialog must be dismissed with 知道了 before the next screen is checked.
        press(waitDialog("该账号在其他设备登录"), "知道了", false);
        Activity next = waitNext(main);
        assertTrue(next instanceof IsAccExist);
        assertTrue(main.isFinishing());
        assertTrue(online(phone)); // only the other device
    }

    @Test
    public void pushesResyncTheUserAndAlertASuperAccountOfANewConsult() {
        String phone = newPhone();
        // a purchase confirmed while the phone is off line comes in the offline list at login
        assertEquals("kept", TestHooks.imPush(phone, "支付成功", "", "purchase_suc"));
        MainActivityV2 main = mainScreen(phone, "钱律师");
        // Expects two SynUserInfo requests from this phone, counted by synCount, once the login
        // has delivered the kept push.
        assertTrue(AppHost.waitFor(() -> synCount(phone) == 2, 10000));

        // a purchase pushed while on line: the app syncs the account and applies VIP and role
        TestHooks.makeVip(phone, 30);
        TestHooks.setFirm(phone, 1, "主任", true);
        // The count is taken before the push, so the wait below can require exactly one more sync.
        int synced = synCount(phone);
        assertEquals("Suc", TestHooks.imPush(phone, "支付成功", "", "purchase_suc"));
        // is_vip and isSuperAcc() only change if the synced account was applied, not just
        // requested.
        assertTrue(AppHost.waitFor(() -> synCount(phone) == synced + 1 && ReApp.is_vip && ReApp.LUInfo.isSuperAcc(), 10000));

        // a new consultation: vibration and the asset sound for the super account
        ShadowVibrator.reset();
        ShadowLog.clear();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        TestHooks.imPush(phone, "新咨询", "", "{\"type\":\"new_consult\",\"content\":\"劳动争议咨询\"}");
        // getPattern stays null until the app vibrates; the wait tests for non-null before the
        // exact pattern is compared.
        assertTrue(AppHost.waitFor(() -> shadowOf(vibrator).getPattern() != null, 10000));
        assertArrayEquals(new long[]{300, 200, 300, 200}, shadowOf(vibrator).getPattern());
        // The sound is judged by the log: no line containing "Failed to play" means the asset
        // sound raised no such error.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg != null && l.msg.contains("Failed to play")));
    }

    @Test
    public void theVoiceAssistantsNotificationTellsOfConsultsAndOfChatsNotMuted() {
        String phone = newPhone(), b = newPhone();
        signUp(b, "陈律师");
        MainActivityV2 main = mainScreen(phone, "钱律师");
        TestHooks.makeVip(phone, 30);
        TestHooks.setFirm(phone, 1, "主任", true);
        TestHooks.imPush(phone, "支付成功", "", "purchase_suc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_vip && ReApp.LUInfo.isSuperAcc(), 10000));

        // the assist tab's switch starts and binds the voice assistant; the test plays the system's part
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // MainActivityV2 starts the model 100 ms after its start
        // Loading the speech model can take long, hence the 90-second limit instead of the usual
        // 10.
        assertTrue(AppHost.waitFor(() -> ReApp.asrKtUtils.is_init_finish(), 90000));
        // The microphone and overlay permissions are granted up front, as the system would after
        // the user agreed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CrossCursorService> service = Robolectric.buildService(CrossCursorService.class);
        // Registers the service's binder with the shadow application, so a bindService call for
        // CrossCursorService gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CrossCursorService.class), service.get().onBind(null));
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(1).select();
        AppHost.idle();
        ((CompoundButton) main.findViewById(R.id.switch_bt2)).setChecked(true);
        // After the switch asks for it, the controller creates and starts the service by hand,
        // which the system would otherwise do.
        service.create().startCommand(0, 1);
        AppHost.idle();
        // The flag is checked before any push, so a missing notification later cannot come from
        // the service not running.
        assertTrue(ReApp.isServiceBackground);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        TestHooks.imPush(phone, "新咨询", "", "{\"type\":\"new_consult\",\"content\":\"劳动争议咨询\"}");
        // A new-consult push must post a notification titled 有新咨询消息, with the consult's content as
        // its text.
        assertTrue(AppHost.waitFor(() -> notified(nm, "有新咨询消息", "劳动争议咨询"), 10000));

        TestHooks.imLogin(b);
        // The conversation id comes from the app's own IMManger.GetUserABConversationID, so the
        // message belongs to a conversation the app lists.
        String conv = IMManger.GetUserABConversationID(phone, b);
        TestHooks.imSend(b, phone, chatMsg(b, "陈律师", phone, "钱律师", conv, "明早九点开庭", System.currentTimeMillis()), 1001);
        // The chat notification text is the sender's name, a full-width colon, then the message.
        assertTrue(AppHost.waitFor(() -> notified(nm, "收到新消息", "陈律师：明早九点开庭"), 10000));

        // a muted conversation brings no notification
        IMConversationActivity list = (IMConversationActivity) openTool(main, R.id.im_msg_bt);
        ViewGroup rv = list.findViewById(R.id.im_conversation_rv);
        assertTrue(AppHost.waitFor(() -> row(rv, "陈律师") != null, 10000));
        row(rv, "陈律师").performLongClick();
        AppHost.idle();
        // The long-press menu's 消息免打扰 item mutes the conversation with 陈律师.
        pickItem(waitAlert("消息免打扰"), "消息免打扰");
        TestHooks.imSend(b, phone, chatMsg(b, "陈律师", phone, "钱律师", conv, "带上证据", System.currentTimeMillis()), 1001);
        // Waiting for the stored message proves the second message arrived; without it, the
        // no-notification check could pass only because nothing had arrived yet.
        assertTrue(AppHost.waitFor(() -> ReApp.db.findAllByWhere(IMMsg.class, "content='带上证据'").size() == 1, 10000));
        assertFalse(notified(nm, "收到新消息", "陈律师：带上证据"));
        service.destroy();
    }

    /**
     * True when any posted notification has exactly this title and text. The text goes through
     * String.valueOf, so a missing text reads as "null" and does not match an ordinary text.
     */
    private static boolean notified(NotificationManager nm, String title, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    /**
     * Parses the request log that TestHooks.received returns for Main/SynUserInfo as a JSON array
     * and counts the entries whose phone field equals this phone.
     */
    private static int synCount(String phone) {
        return (int) JSON.parseArray(TestHooks.received("Main/SynUserInfo")).stream()
                .filter(o -> phone.equals(((com.alibaba.fastjson.JSONObject) o).getString("phone"))).count();
    }
}
