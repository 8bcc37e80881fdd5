package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        fileProviderForThisApp();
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

    /**
     * FileProvider keeps the folders it resolved, per authority, in a static cache; each test's app
     * has folders of its own, so the cache of an earlier test's app is dropped.
     */
    private static void fileProviderForThisApp() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- looking at and pressing what is on screen ----

    static void click(View v) {
        assertNotNull(v);
        v.performClick();
        AppHost.idle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** The view under root whose text is text, or null. */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        texts(v, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Presses the button with this text in the dialog showing now (a GEDialog's 确认, 取消). */
    static void answerDialog(String button) {
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", d != null && d.isShowing());
        click(byText(d.getWindow().getDecorView(), button));
    }

    /** The text of the last toast (ReApp.showToast puts it in a TextView of the toast's view), or "". */
    static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return "";
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        List<String> s = texts(t.getView());
        return s.isEmpty() ? "" : s.get(0);
    }

    /** Drags the pull-to-refresh layout by dy pixels (up, negative: load more) and lets go. */
    static void pull(View layout, int dy) {
        float x = layout.getWidth() / 2f, y = dy > 0 ? 10 : layout.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        AppHost.idle();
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
