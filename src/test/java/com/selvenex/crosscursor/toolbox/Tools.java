package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.DocScan.TakePhotoToScanByPose;
import com.selvenex.crosscursor.OCR.TakePhotoToOCR;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.RuntimeEnvironment;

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

    private Tools() {
    }

    /** Logs in a new account, opens the "工具" tab and presses the button: returns the screen it opens. */
    static Activity open(int buttonId) {
        return toolOf(start(false), buttonId);
    }

    /** A new account (VIP, made by the server) logged in as the Login screen stores it, and the app's start. */
    private static Activity start(boolean vip) {
        TestHooks.start();
        phone = String.format("136%08d", SEQ.incrementAndGet() * 7919 % 100_000_000);
        TestHooks.signUp(phone, "pw", "工具用户");
        if (vip) TestHooks.makeVip(phone, 30);
        ReApp.UpdateUinfo(TestHooks.login(phone, "pw"));
        // On a phone the public Downloads folder exists (Robolectric makes none).
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
        if (vip) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.ocr_scan_permissions);
        return AppHost.launch(true);
    }

    /** The "工具" tab's button pressed: the screen it opens. */
    private static Activity toolOf(Activity main, int buttonId) {
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(3).select();
        AppHost.idle();
        AppHost.click(main, buttonId);
        Activity tool = AppHost.next(main);
        AppHost.idle();
        return tool;
    }

    /**
     * As open(), for a member (VIP made by the server) who has used the assist tab's OCR and scan
     * before: those buttons load the OCR model and OpenCV (once a run), which the toolbox's material
     * photos expect loaded. The OCR and scan screens they open are not started: the user came back.
     */
    static Activity openAfterOcrAndScan(int buttonId) {
        Activity main = start(true);
        assertTrue(AppHost.waitFor(() -> TestHooks.received("Main/SynUserInfo").contains(phone) && ReApp.is_vip, 10000));
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(1).select();
        AppHost.idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // Welcome's permission request
        Object[][] buttons = {{R.id.oct_bt, TakePhotoToOCR.class}, {R.id.scan_bt, TakePhotoToScanByPose.class}};
        for (Object[] b : buttons) {
            AppHost.click(main.findViewById((Integer) b[0]));
            Intent[] started = new Intent[1];
            assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 60000));
            assertEquals(((Class<?>) b[1]).getName(), started[0].getComponent().getClassName());
        }
        return toolOf(main, buttonId);
    }
}
