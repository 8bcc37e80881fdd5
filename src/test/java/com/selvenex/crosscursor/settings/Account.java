package com.selvenex.crosscursor.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.TestHooks;

/**
 * What the settings tests share: a new account made through the server's own endpoints
 * (SendSmsCode, Register), a login as the app does it (the Login reply stored by
 * ReApp.UpdateUinfo), the app started from its launcher onto the main screen, and presses on the
 * toolbar icons that BaseActivity adds.
 */
public final class Account {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private Account() {
    }

    /** A phone number no other test uses in this JVM. */
    public static String newPhone() {
        long n = (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 100_000_000L;
        return String.format("137%08d", n);
    }

    /** Registers the phone with the password through SendSmsCode and Register; returns the reply. */
    public static String register(String phone, String pwd) {
        TestHooks.start();
        return TestHooks.signUp(phone, pwd, "测试用户");
    }

    /** Logs in as the Login screen does (Login, then ReApp.UpdateUinfo of the reply) and starts the app: the main screen. */
    public static Activity mainScreen(String phone, String pwd) {
        TestHooks.start();
        ReApp.UpdateUinfo(TestHooks.login(phone, pwd));
        Activity main = AppHost.launch(true);
        AppHost.waitFor(() -> ReApp.LUInfo.getTokens() >= 0 && TestHooks.received("Main/SynUserInfo").contains(phone), 5000);
        AppHost.idle();
        return main;
    }

    /** A new account, logged in, on the Settings screen opened from the main screen's avatar. */
    public static Activity settings(String phone, String pwd) {
        register(phone, pwd);
        Activity main = mainScreen(phone, pwd);
        main.findViewById(R.id.avator_iv).performClick();
        return AppHost.next(main);
    }

    /** Answers the permission request that the activity made last: all granted, as the user would. */
    public static void grantAsked(Activity a) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        AppHost.idle();
    }

    /** Grants these permissions beforehand, as a user who granted them earlier. */
    public static void granted(String... permissions) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the system picker that the activity started last (Matisse) with these files. */
    public static void pick(Activity a, java.io.File... files) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        if (asked == null) throw new AssertionError("no picker was started");
        android.content.Intent data = new android.content.Intent();
        if (files.length == 1) {
            data.setData(android.net.Uri.fromFile(files[0]));
        } else {
            android.content.ClipData clip = android.content.ClipData.newRawUri("picked", android.net.Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new android.content.ClipData.Item(android.net.Uri.fromFile(files[i])));
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
        AppHost.idle();
    }

    /** A PNG picture (white, the text in black) in the device's external storage. */
    public static java.io.File picture(String name, String text) throws IOException {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(640, 200, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(android.graphics.Color.BLACK);
        p.setTextSize(64);
        c.drawText(text, 30, 125, p);
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        java.io.File f = new java.io.File(dir, name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Lets MainActivityV2's delayed start of the speech model run, and waits until the model is ready. */
    public static boolean speechModelReady() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return AppHost.waitFor(() -> ReApp.asrKtUtils.is_init_finish(), 120000);
    }

    /** The message of the dialog shown last, or "" when none. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) return "";
        return ((TextView) d.getWindow().findViewById(R.id.remaininfotxt)).getText().toString();
    }

    /** Presses the toolbar icon at this index (BaseActivity.AddCustomToolBarItem order). */
    public static void pressToolbar(Activity a, int index) {
        ViewGroup bar = a.findViewById(R.id.toolbar_linlay);
        bar.getChildAt(index).performClick();
        AppHost.idle();
    }

    /** The device has a browser for http(s) pages (the host's part). */
    public static void browserInstalled() {
        android.content.ComponentName browser = new android.content.ComponentName("browser.example", "browser.example.Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        org.robolectric.shadows.ShadowPackageManager pm =
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** GETs the path (and query) from the stand-in server over plain HTTP on 127.0.0.1; returns the body. */
    public static String get(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", StandInServer.HTTP_PORT, pathAndQuery).openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
