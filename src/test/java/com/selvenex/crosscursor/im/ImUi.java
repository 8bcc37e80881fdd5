package com.selvenex.crosscursor.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;
import standin.server.TestHooks;

/** What the IM and team tests share: accounts, the main screen logged in to IM, dialogs, toasts. */
final class ImUi {

    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private ImUi() {
    }

    /** A phone number no test of this JVM has used yet. */
    static String newPhone() {
        return String.format("136%08d", serial.incrementAndGet() % 100000000);
    }

    /**
     * Makes an account through the app's own endpoints, as its Register screen does (SendSmsCode,
     * then Register with the code the SMS stand-in kept); returns the account JSON.
     */
    static String signUp(String phone, String name) {
        post("Main/SendSmsCode", "phone", phone);
        return post("Main/Register", "phone", phone, "pwd", "pw123456", "name", name, "sms", TestHooks.smsCode(phone));
    }

    /**
     * Makes an account, stores it the way Login does after a login (ReApp.UpdateUinfo), starts the
     * app and waits until the main screen has logged in to the IM server.
     */
    static MainActivityV2 mainScreen(String phone, String name) {
        TestHooks.start();
        ReApp.UpdateUinfo(signUp(phone, name));
        // a primary shared storage volume, as on a device (MainActivityV2 asks
        // Environment.isExternalStorageManager(), which looks at the first)
        if (android.os.Environment.getExternalStorageDirectory() != null) ShadowEnvironment.addExternalDir("emulated-0");
        Activity a = AppHost.launch(true);
        if (!(a instanceof MainActivityV2)) throw new AssertionError("not the main screen: " + a);
        if (!AppHost.waitFor(() -> ReApp.isLoginIM && online(phone), 10000)) throw new AssertionError("no IM login");
        return (MainActivityV2) a;
    }

    static boolean online(String uid) {
        return JSON.parseArray(TestHooks.imOnline()).contains(uid);
    }

    /** The data lines that the test IM client uid got, as a JSON array. */
    static JSONArray dataLines(String uid) {
        JSONArray out = new JSONArray();
        for (Object o : JSON.parseArray(TestHooks.imInbox(uid))) {
            if ("data".equals(((com.alibaba.fastjson.JSONObject) o).getString("type"))) out.add(o);
        }
        return out;
    }

    static void click(View v) {
        v.performClick();
        AppHost.idle();
    }

    /** Waits (up to 10 s) for a toast that contains the part. */
    static boolean waitToast(String part) {
        return AppHost.waitFor(() -> {
            Toast t = ShadowToast.getLatestToast();
            if (t == null) return false;
            String s = t.getView() == null ? ShadowToast.getTextOfLatestToast() : texts(t.getView());
            return s != null && s.contains(part);
        }, 10000);
    }

    /** Waits (up to 10 s) for a shown dialog whose text contains the part, and returns it. */
    static Dialog waitDialog(String part) {
        Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(part)) found[0] = d;
            return found[0] != null;
        }, 10000);
        if (found[0] == null) throw new AssertionError("no dialog with: " + part);
        return found[0];
    }

    /** Presses the view of the dialog whose text is exactly the label. */
    static void press(Dialog d, String label) {
        View v = withText(d.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no " + label + " in the dialog");
        click(v);
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Every text of the visible views under v, joined by newlines. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Waits (up to 10 s) for the app to start an activity from `from`, starts it and returns it. */
    static Activity waitNext(Activity from) {
        Intent[] seen = new Intent[1];
        AppHost.waitFor(() -> {
            seen[0] = shadowOf(from).peekNextStartedActivity();
            if (seen[0] == null) seen[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return seen[0] != null;
        }, 10000);
        if (seen[0] == null) throw new AssertionError("no activity started from " + from);
        return AppHost.next(from);
    }

    private static String post(String api, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", StandInServer.HTTP_PORT,
                    "/" + StandInServer.API.replaceAll("^/", "") + api).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
