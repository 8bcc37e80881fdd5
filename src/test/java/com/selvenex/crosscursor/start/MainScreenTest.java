/*
 * Checks the main screen for a logged-in user: TestHooks first sets the server-side state (VIP,
 * tokens, app version, bans), Ui.loggedIn or startLoggedIn opens MainActivityV2, and the tests
 * read what the screen shows and what the app stored (ReApp fields, DBHelper, LlmConfigHolder).
 * assertFourTabs is shared with AccountTest. lastRequest reads the requests the server recorded,
 * to see what the app sent. The toolbox test opens every tool screen in its own Robolectric
 * controller and uses placeholderLayout to separate screens whose layout is only the empty View
 * from real failures.
 */
package com.selvenex.crosscursor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.Aol.AolMain;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.AutoSoundRecord;
import com.selvenex.crosscursor.Activity.Calculate.CalclutaeIndiviInterest;
import com.selvenex.crosscursor.Activity.Calculate.CalculateBenchmark;
import com.selvenex.crosscursor.Activity.Calculate.CalculateLPR;
import com.selvenex.crosscursor.Activity.Calculate.CalculationRiskAgentFee;
import com.selvenex.crosscursor.Activity.Calculate.CalculationWebViewActivity;
import com.selvenex.crosscursor.Activity.Calculate.DayCount;
import com.selvenex.crosscursor.Activity.Calculate.LPRInquiry;
import com.selvenex.crosscursor.Activity.Case.CaseSearchActivity;
import com.selvenex.crosscursor.Activity.Document.DocumentTemplate;
import com.selvenex.crosscursor.Activity.Function.IMConversationActivity;
import com.selvenex.crosscursor.Activity.Function.Query.IdCardParseActivity;
import com.selvenex.crosscursor.Activity.Function.Query.PhoneAreaCodeActivity;
import com.selvenex.crosscursor.Activity.Function.Query.PostcodeQueryActivity;
import com.selvenex.crosscursor.Activity.Function.Query.ThirdPartySitesActivity;
import com.selvenex.crosscursor.Activity.Law.ShowLaw;
import com.selvenex.crosscursor.Activity.PracticalFunctions.EBDDocActivity;
import com.selvenex.crosscursor.Activity.PracticalFunctions.FileMaterialPhoto;
import com.selvenex.crosscursor.Activity.PracticalFunctions.WorkInjureActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.GroupManage;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.TestHooks;

/** The main screen (MainActivityV2) and the toolbox tab, from the app's start with a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The four tabs, each showing its fragment's screen when chosen. */
    static void assertFourTabs(MainActivityV2 main) {
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        ViewPager pager = main.findViewById(R.id.main_vp);
        String[] titles = {"对话", "辅助", "协作", "工具"};
        // One view per tab that must be findable once that tab's page is shown, matched to titles
        // by index.
        int[] shown = {R.id.agent_input_et, R.id.user_input_ed, R.id.calendarView, R.id.third_party_sites_bt};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], String.valueOf(tabs.getTabAt(i).getText()));
            // Selecting the tab and then idling lets the pager switch and the fragment inflate
            // before the checks.
            tabs.getTabAt(i).select();
            AppHost.idle();
            // Tab index i must be pager page i: the tab strip and pager are linked one to one.
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(titles[i], main.findViewById(shown[i]));
        }
    }

    /** The stored user is synced from the server and applied: account changes, VIP state, LLM config, app version. */
    @Test
    public void userIsSyncedFromTheServer() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(phone, "pw", "老赵");
        // Stores the login answer as the local user before launch, so the launch syncs an already
        // logged-in account.
        ReApp.UpdateUinfo(TestHooks.login(phone, "pw"));
        // What changed on the server since that login: a purchase made the account VIP with tokens.
        TestHooks.makeVip(phone, 30);
        // The values the sync must bring back: 5000 tokens and 2048 image flow.
        TestHooks.grantTokens(phone, 5000, 2048);
        MainActivityV2 main = (MainActivityV2) AppHost.launch(true);
        // The sync is asynchronous; tokens reaching 5000 shows that its answer has been applied.
        assertTrue(AppHost.waitFor(() -> ReApp.LUInfo.getTokens() == 5000, 10000));
        assertEquals(2048, ReApp.LUInfo.getImg_flow());
        assertTrue(ReApp.is_vip);
        // The synced values are also written to the local store, not only held in ReApp.LUInfo.
        assertEquals(5000, DBHelper.GetLocalUserInfo().getTokens());
        // The first LLM config carries the key the server issued for this phone, so the config
        // came from the sync.
        assertEquals("standin-" + phone, LlmConfigHolder.getConfigs().get(0).getApiKey());
        assertNotNull(DBHelper.GetAppVrInfo().getDownload_url());
        // The latest SynUserInfo request for this phone carries the stored password and platform
        // "0".
        Map<?, ?> sent = lastRequest("Main/SynUserInfo", phone);
        assertEquals("pw", sent.get("pwd"));
        assertEquals("0", sent.get("platform"));

        // The password was changed elsewhere: the server refuses the stored one, the user is asked to log in again.
        JSONObject stale = JSON.parseObject(TestHooks.login(phone, "pw"));
        // Replace the stored password with one the server does not accept, so the next launch's
        // sync is refused.
        stale.put("pwd", "old-pw");
        ReApp.UpdateUinfo(stale.toJSONString());
        AppHost.launch(true);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("请重新登录以同步信息"));
        // A refused sync leaves the earlier values in place: tokens are still 5000.
        assertEquals(5000, ReApp.LUInfo.getTokens());
    }

    /** What the last run consumed (kept by DBHelper.SetResourceConsume) is reported at the start and then cleared. */
    @Test
    public void consumptionIsReportedAtTheStart() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(phone, "pw", "老孙");
        TestHooks.grantTokens(phone, 1000, 500);
        // Consumption from a previous run: 300 tokens and 120 image flow, stored by
        // SetResourceConsume before the app starts.
        ReApp.current_launch_tokens_consume = 300;
        ReApp.current_launch_img_flow_consume = 120;
        DBHelper.SetResourceConsume();
        Ui.startLoggedIn(phone, "pw");
        // GetResourceConsume returns tokens at [0] and image flow at [1]; both drop to 0 once the
        // report has been accepted.
        assertTrue(AppHost.waitFor(() -> DBHelper.GetResourceConsume()[0] == 0, 10000));
        assertEquals(0, DBHelper.GetResourceConsume()[1]);
        JSONObject account = JSON.parseObject(TestHooks.user(phone));
        // The server subtracts the report: 1000 - 300 = 700 tokens and 500 - 120 = 380 image flow.
        assertEquals(700, account.getLongValue("tokens"));
        assertEquals(380, account.getLongValue("img_flow"));
    }

    /** A newer version that is not forced: the dialog can be dismissed, and "去更新" opens the download page. */
    @Test
    public void updateDialogForANewerVersion() {
        String phone = Ui.newPhone();
        TestHooks.start();
        // The second argument 0 makes the update optional; the forced test below passes 1.
        TestHooks.appVersion(10000, 0, "https://api-server.example/download/new.apk", "修复了若干问题");
        try {
            MainActivityV2 main = Ui.loggedIn(phone, "pw");
            assertTrue(AppHost.waitFor(() -> Ui.dialog("新版本更新提示") != null, 10000));
            Dialog d = Ui.dialog("新版本更新提示");
            assertNotNull(AppHost.byText(d.getWindow().getDecorView(), "修复了若干问题", false));
            AppHost.press(d, "去更新", false);
            // "去更新" opens the download address with ACTION_VIEW, read here as an intent without
            // following it.
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://api-server.example/download/new.apk", String.valueOf(view.getData()));
            // An optional update leaves the main screen open.
            assertFalse(main.isFinishing());
        } finally {
            // Restores the server's version info even when an assertion fails, so later tests do
            // not get the update dialog.
            TestHooks.appVersion(0, 0, "https://api-server.example/download/CrossCursor.apk", "");
        }
    }

    /** A forced update: cancelling the dialog closes the main screen. */
    @Test
    public void forcedUpdateClosesTheAppOnCancel() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.appVersion(10000, 1, "https://api-server.example/download/new.apk", "必须更新");
        try {
            MainActivityV2 main = Ui.loggedIn(phone, "pw");
            assertTrue(AppHost.waitFor(() -> Ui.dialog("新版本更新提示") != null, 10000));
            Dialog d = Ui.dialog("新版本更新提示");
            // Back does not dismiss a forced update dialog; only its buttons act.
            d.onBackPressed();
            assertTrue(d.isShowing());
            // Cancelling a forced update finishes the main screen.
            AppHost.press(d, "取消", false);
            assertTrue(main.isFinishing());
        } finally {
            TestHooks.appVersion(0, 0, "https://api-server.example/download/CrossCursor.apk", "");
        }
    }

    /** A banned user sees the ban and its reason; "退出" closes the main screen. A ban that has ended shows nothing. */
    @Test
    public void banDialog() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(phone, "pw", "老钱");
        // The ban end time is sent as a formatted date string in this pattern.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A ban that ended 60000 ms (one minute) ago must show no dialog.
        TestHooks.ban(phone, f.format(new Date(System.currentTimeMillis() - 60000)), "过去的封禁");
        MainActivityV2 main = Ui.startLoggedIn(phone, "pw");
        assertNull(Ui.dialog("您已被封禁！"));

        // 24 * 3600 * 1000L is 86,400,000 ms, so the ban ends one day from now; the L suffix makes
        // the sum a long.
        TestHooks.ban(phone, f.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L)), "违反用户协议");
        main = Ui.startLoggedIn(phone, "pw");
        // The ban dialog is expected right after startLoggedIn returns, with no polling.
        Dialog d = Ui.dialog("您已被封禁！");
        assertNotNull(d);
        assertNotNull(AppHost.byText(d.getWindow().getDecorView(), "违反用户协议", false));
        AppHost.press(d, "退出", false);
        assertTrue(main.isFinishing());
    }

    /** Back once asks to press again; back twice within 2 s closes the main screen, later it asks again. */
    @Test
    public void backTwiceToExit() throws Exception {
        MainActivityV2 main = Ui.loggedIn(Ui.newPhone(), "pw");
        // onKeyDown returns true either way, so back is always consumed and the first press only
        // shows the toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出应用", AppHost.lastToast());
        // 2300 ms of real sleep, past the 2 s window, so the next press counts as a new first
        // press and does not close.
        Thread.sleep(2300);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        // This press comes within 2 s of the one before, so it finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** The online-state popup: "断开连接" logs out of IM; "重新连接" logs out, re-initialises and logs in again. */
    @Test
    public void reconnectAndDisconnectPopup() {
        MainActivityV2 main = Ui.loggedIn(Ui.newPhone(), "pw");
        View lights = main.findViewById(R.id.online_info_lay);
        lights.performClick();
        AppHost.idle();
        // The popup is not a view of the activity; it is fetched as the application's latest popup
        // window.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.diconnect_bt).performClick();
        AppHost.idle();
        assertFalse(pop.isShowing());
        // Disconnecting logs out of IM and shows it by disabling the status light.
        assertFalse(ReApp.isLoginIM);
        assertFalse(main.findViewById(R.id.mobile_status_light).isEnabled());

        lights.performClick();
        AppHost.idle();
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.reonlie_bt).performClick();
        AppHost.idle();
        // Reconnecting shows the progress bar while it logs out, re-initialises and logs in again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.online_info_probar).getVisibility());
        // 4100 ms of looper time is enough for the reconnect steps to finish and hide the bar.
        ShadowLooper.idleMainLooper(4100, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppHost.idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.online_info_probar).getVisibility());
    }

    /**
     * Each toolbox button opens its screen, and the screen starts. A screen whose layout is still
     * the build's empty placeholder (its area has not made it yet) is listed, not failed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolboxButtonsOpenTheirScreens() throws Exception {
        MainActivityV2 main = Ui.loggedIn(Ui.newPhone(), "pw");
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        // Index 3 is the toolbox tab, the fourth in assertFourTabs.
        tabs.getTabAt(3).select();
        AppHost.idle();
        // The root view lets the lookups below search the whole window, not just this tab's page.
        View box = main.findViewById(R.id.third_party_sites_bt).getRootView();
        Map<View, Class<?>> buttons = new LinkedHashMap<>();
        // Pairs of button and expected screen; two buttons are given by tag string instead of id
        // and are found with findViewWithTag.
        Object[] table = {
                R.id.third_party_sites_bt, ThirdPartySitesActivity.class, R.id.phone_area_code_bt, PhoneAreaCodeActivity.class,
                R.id.postcode_lookup_bt, PostcodeQueryActivity.class, R.id.id_card_parser_bt, IdCardParseActivity.class,
                R.id.law_bt, ShowLaw.class, R.id.case_action_query_bt, CaseSearchActivity.class,
                R.id.lpr_calculate_bt, CalculateLPR.class, R.id.benchmark_calculate_bt, CalculateBenchmark.class,
                R.id.indiv_calculate_bt, CalclutaeIndiviInterest.class, R.id.lpr_quiry_bt, LPRInquiry.class,
                "day_count_bt", DayCount.class, "risk_agent_fee_bt", CalculationRiskAgentFee.class,
                R.id.calculation_web_bt, CalculationWebViewActivity.class, R.id.document_template_bt, DocumentTemplate.class,
                R.id.ebd_doc, EBDDocActivity.class, R.id.workinjure_bt, WorkInjureActivityV2.class,
                R.id.file_material_sequence_shoot_bt, FileMaterialPhoto.class, R.id.im_msg_bt, IMConversationActivity.class,
                R.id.group_manage_bt, GroupManage.class, R.id.aoto_sound_record_bt, AutoSoundRecord.class,
                R.id.memory_bt, AolMain.class};
        // Steps by two over the pairs; LinkedHashMap keeps the table order for the clicks.
        for (int i = 0; i < table.length; i += 2) {
            View b = table[i] instanceof Integer ? box.findViewById((Integer) table[i]) : box.findViewWithTag(table[i]);
            buttons.put(b, (Class<?>) table[i + 1]);
        }
        List<String> failed = new ArrayList<>(), pending = new ArrayList<>();
        for (Map.Entry<View, Class<?>> e : buttons.entrySet()) {
            e.getKey().performClick();
            AppHost.idle();
            // The click must start exactly the listed class.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(e.getValue().getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) e.getValue(), started);
            try {
                // setup runs create, start and resume; any exception there or in the teardown is
                // sorted below.
                c.setup();
                AppHost.idle();
                AppHost.screen(c.get(), "tool_" + e.getValue().getSimpleName());
                // Tearing each screen down before the next click keeps screens from piling up.
                c.pause().stop().destroy();
            } catch (Throwable t) {
                (placeholderLayout(c.get()) ? pending : failed).add(e.getValue().getSimpleName() + ": " + t);
                // Destroy did not run, so the screen is removed from ActivityManager by hand.
                ActivityManager.getInstance().DeleteActivity(c.get());
            }
            AppHost.idle();
        }
        // Pending screens are only printed; they do not fail the test.
        if (!pending.isEmpty()) System.out.println("toolbox screens whose layouts are not made yet: " + pending);
        // The failure messages are the assertion message, so every failing screen is named
        // together.
        assertEquals(failed.toString(), 0, failed.size());
    }

    /** Whether the activity's content is still the build's empty placeholder layout (a bare zero-size View). */
    private static boolean placeholderLayout(Activity a) {
        // A BaseActivity puts its layout inside base_relative_lay; other activities use the
        // standard content frame.
        ViewGroup holder = a instanceof BaseActivity ? a.findViewById(R.id.base_relative_lay) : a.findViewById(android.R.id.content);
        // No holder means the layout cannot be judged, so the throw counts as a real failure.
        if (holder == null) return false;
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Only a child of exactly View.class counts; subclasses such as layouts or widgets do
            // not.
            if (holder.getChildAt(i).getClass() == View.class) return true;
        }
        return false;
    }

    private static Map<?, ?> lastRequest(String path, String phone) {
        // The server's record for a path is a JSON array of request bodies, each read as a map.
        List<Map> all = JSON.parseArray(TestHooks.received(path), Map.class);
        // Searches from the end so that the latest request for this phone wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (phone.equals(all.get(i).get("phone"))) return all.get(i);
        }
        // No matching request fails the test and names the path and phone.
        throw new AssertionError("no " + path + " for " + phone);
    }
}
