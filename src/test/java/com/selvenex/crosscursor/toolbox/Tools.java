package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/**
 * The way into the toolbox's screens for the tests: an account on the stand-in server, stored as
 * the Login screen stores it (ReApp.UpdateUinfo of the Login reply), the app's start, the "工具"
 * tab, and the tool's button.
 */
final class Tools {
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 10000));
    static String phone;
    private static final List<Activity> opened = new ArrayList<>();

    private Tools() {
    }

    /** Logs in a new account, opens the "工具" tab and presses the button: returns the screen it opens. */
    static Activity open(int buttonId) {
        TestHooks.start();
        phone = String.format("136%08d", SEQ.incrementAndGet() * 7919 % 100_000_000);
        TestHooks.signUp(phone, "pw", "工具用户");
        ReApp.UpdateUinfo(TestHooks.login(phone, "pw"));
        // On a phone the public folders (Downloads) are inside the shared storage; Robolectric puts them elsewhere.
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
        fileProviderForThisApp();
        Activity main = AppHost.launch(true);
        opened.add(main);
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(3).select();
        AppHost.idle();
        click(main.findViewById(buttonId));
        Activity tool = AppHost.next(main);
        opened.add(tool);
        AppHost.idle();
        return tool;
    }

    /** FileProvider caches its folders per authority; each test's app has folders of its own. */
    private static void fileProviderForThisApp() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops this test's screens hearing later tests' events. */
    static void close() {
        for (Activity a : opened) {
            if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        }
        opened.clear();
    }

    static void click(View v) {
        assertNotNull(v);
        v.performClick();
        AppHost.idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        AppHost.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the last toast (ReApp.showToast puts it in a TextView of the toast's view), or "". */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return "";
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        List<String> s = texts(t.getView());
        return s.isEmpty() ? "" : s.get(0);
    }

    /** The view under v whose text is text, or null. */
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

    /**
     * As open(), for a member (VIP made by the server) who has used the assist tab's OCR and scan
     * before: those buttons load the OCR model and OpenCV (once a run), which the toolbox's material
     * photos expect loaded. The OCR and scan screens they open are not started: the user came back.
     */
    static Activity openAfterOcrAndScan(int buttonId) {
        TestHooks.start();
        phone = String.format("136%08d", SEQ.incrementAndGet() * 7919 % 100_000_000);
        TestHooks.signUp(phone, "pw", "工具用户");
        TestHooks.makeVip(phone, 30);
        ReApp.UpdateUinfo(TestHooks.login(phone, "pw"));
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
        fileProviderForThisApp();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(com.selvenex.crosscursor.Constant.ocr_scan_permissions);
        Activity main = AppHost.launch(true);
        opened.add(main);
        org.junit.Assert.assertTrue(AppHost.waitFor(() -> TestHooks.received("Main/SynUserInfo").contains(phone) && ReApp.is_vip, 10000));
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        tabs.getTabAt(1).select();
        AppHost.idle();
        while (org.robolectric.Shadows.shadowOf(main).getNextStartedActivity() != null) ; // Welcome's permission request
        Object[][] buttons = {{R.id.oct_bt, com.selvenex.crosscursor.OCR.TakePhotoToOCR.class}, {R.id.scan_bt, com.selvenex.crosscursor.DocScan.TakePhotoToScanByPose.class}};
        for (Object[] b : buttons) {
            click(main.findViewById((Integer) b[0]));
            android.content.Intent[] started = new android.content.Intent[1];
            org.junit.Assert.assertTrue(AppHost.waitFor(() -> (started[0] = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()) != null, 60000));
            org.junit.Assert.assertEquals(((Class<?>) b[1]).getName(), started[0].getComponent().getClassName());
        }
        tabs.getTabAt(3).select();
        AppHost.idle();
        click(main.findViewById(buttonId));
        Activity tool = AppHost.next(main);
        opened.add(tool);
        AppHost.idle();
        return tool;
    }
}
