package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/**
 * The way into the area's screens for the tests: an account registered on the stand-in server as
 * the app registers one (SendSmsCode, then Register with the code), stored as the app stores a
 * logged-in user (ReApp.UpdateUinfo); VIP and image flow only by the test's own calls to the
 * server, handed over by the app's own sync at the start; then the app's start (Welcome goes on
 * to MainActivityV2) and the "工具" tab, whose buttons open the screens.
 */
final class Toolbox {
    private static final AtomicInteger SEQ = new AtomicInteger();

    final String phone;
    final FragmentActivity main;

    private Toolbox(String phone, FragmentActivity main) {
        this.phone = phone;
        this.main = main;
    }

    /** A new account (VIP for 30 days when vip; with the image flow given, KB) on the "工具" tab. */
    static Toolbox open(boolean vip, long imgFlow) {
        TestHooks.start();
        String phone = String.format("137%04d%04d", (int) (System.nanoTime() / 1000 % 10000), SEQ.incrementAndGet());
        ReApp.UpdateUinfo(TestHooks.signUp(phone, "pw123456", "工具测试"));
        if (vip) TestHooks.makeVip(phone, 30);
        if (imgFlow != 0) TestHooks.grantTokens(phone, 0, imgFlow);
        FragmentActivity main = (FragmentActivity) AppHost.launch(true);
        assertTrue(AppHost.waitFor(() -> TestHooks.received("Main/SynUserInfo").contains(phone)
                && ReApp.LUInfo.getImg_flow() == imgFlow && ReApp.is_vip == vip, 10000));
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(3).select();
        AppHost.idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // what the start asked for (permissions)
        return new Toolbox(phone, main);
    }

    /** Presses the tool's button on the "工具" tab; returns the screen it opens. */
    Activity tool(int buttonId) {
        View bt = main.findViewById(buttonId);
        assertNotNull(bt);
        bt.performClick();
        AppHost.idle();
        return AppHost.next(main);
    }

    // ---- the stand-in server ----

    /** The requests received so far whose path ends with pathSuffix. */
    static JSONArray received(String pathSuffix) {
        return JSON.parseArray(TestHooks.received(pathSuffix));
    }

    /** The requests received so far whose path ends with pathSuffix and whose field key is value. */
    static JSONArray received(String pathSuffix, String key, String value) {
        JSONArray out = new JSONArray();
        for (Object o : received(pathSuffix)) {
            if (value.equals(((com.alibaba.fastjson.JSONObject) o).getString(key))) out.add(o);
        }
        return out;
    }

    // ---- the paired PC (a test IM client of the stand-in server, "PHONE_pc") ----

    /** The PC signs in to the IM link; returns once the app knows it is on line. */
    void pcSignsIn() {
        TestHooks.imLogin(phone + "_pc");
        assertTrue("PC on line", AppHost.waitFor(() -> ReApp.is_pc_onlie, 10000));
    }

    /** The PC signs out; returns once the app knows (the flag outlives the test, as the app's classes do). */
    void pcSignsOut() {
        TestHooks.imLogout(phone + "_pc");
        assertTrue("PC off line", AppHost.waitFor(() -> !ReApp.is_pc_onlie, 10000));
    }

    /** What the PC has got from this phone so far (the data of each message), oldest first. */
    List<String> pcGot() {
        List<String> out = new ArrayList<>();
        for (Object o : JSON.parseArray(TestHooks.imInbox(phone + "_pc"))) {
            com.alibaba.fastjson.JSONObject line = (com.alibaba.fastjson.JSONObject) o;
            if ("data".equals(line.getString("type")) && phone.equals(line.getString("from"))) out.add(line.getString("data"));
        }
        return out;
    }
}
