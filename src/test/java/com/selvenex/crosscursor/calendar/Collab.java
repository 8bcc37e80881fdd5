package com.selvenex.crosscursor.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Fragment.Calendar.FraCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.TestHooks;

/**
 * What the area's tests share: an account of their own on the stand-in server (registered as the
 * app's register screen does, in a firm of its own), stored as the app stores it after login, then
 * the app started and its '协作' tab opened through the main screen's tab bar.
 */
final class Collab {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private Collab() {
    }

    /** A new account "1390000xxxx" named name, in a firm of its own; returns its phone. */
    static String newAccount(String name) {
        TestHooks.start();
        String phone = String.format("139%04d%04d", (int) (System.nanoTime() % 10000), SEQ.incrementAndGet());
        TestHooks.signUp(phone, "pw123456", name);
        TestHooks.ownFirm(phone, 100 + SEQ.incrementAndGet() + (int) (System.nanoTime() % 100000) * 10);
        return phone;
    }

    /** Logs the account in (as Login stores it), starts the app and opens the '协作' tab. */
    static FragmentActivity openTab(String phone) {
        ReApp.UpdateUinfo(TestHooks.user(phone));
        // the user has given the app all-files access, which MainActivityV2 checks first
        if (Environment.getExternalStorageDirectory() != null) ShadowEnvironment.addExternalDir("sdcard");
        android.app.Application app = RuntimeEnvironment.getApplication();
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity main = AppHost.launch(true);
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        tabs.getTabAt(2).select();
        AppHost.idle();
        return (FragmentActivity) main;
    }

    static FraCalendar calendar(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FraCalendar) return (FraCalendar) f;
        }
        throw new AssertionError("no FraCalendar");
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        v.performClick();
        AppHost.idle();
    }

    /** The dialog shown last (GEDialog, a picker, a bottom sheet), with its looper work done. */
    static android.app.Dialog dialog() {
        AppHost.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        return d;
    }

    /** Clicks the view under root whose text is text (a GEDialog's buttons, a picker's submit). */
    static void clickText(View root, String text) {
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        v.performClick();
        AppHost.idle();
    }

    static View byText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = byText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The picker's wheels in order, set to the given indexes (null: left alone), then its submit pressed. */
    static void pick(Integer... values) {
        android.app.Dialog d = dialog();
        java.util.List<android.widget.NumberPicker> wheels = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), android.widget.NumberPicker.class, wheels);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            android.widget.NumberPicker w = wheels.get(i);
            int old = w.getValue();
            w.setValue(values[i]);
            // as a user's scroll of the wheel reports it
            android.widget.NumberPicker.OnValueChangeListener l = shadowOf(w).getOnValueChangeListener();
            if (l != null) l.onValueChange(w, old, values[i]);
        }
        clickText(d.getWindow().getDecorView(), "确定");
    }

    static <T> void collect(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Drags the pull-to-refresh layout by dy pixels (down: refresh, up: load more) and lets go. */
    static void pull(View layout, int dy) {
        float x = layout.getWidth() / 2f, y = dy > 0 ? 10 : layout.getHeight() - 10;
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
        AppHost.idle();
    }

    /** Lets ms of the main looper's clock pass (the delayed closing of a refresh, say). */
    static void later(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        AppHost.idle();
    }

    /** Scrolls the list to its end, then drags up: loads the next page. */
    static void loadMore(RecyclerView list, View layout) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.idle();
        pull(layout, -600);
    }

    /** A tap at (x, y) of the view. */
    static void tap(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /**
     * Waits until the server has received n requests to the path (…/archive/CreateEvent) whose
     * fields hold the marker text (a phone, an id: other tests' requests are in the same log) and
     * returns them.
     */
    static com.alibaba.fastjson.JSONArray received(String path, String marker, int n) {
        com.alibaba.fastjson.JSONArray[] got = new com.alibaba.fastjson.JSONArray[1];
        AppHost.waitFor(() -> {
            got[0] = new com.alibaba.fastjson.JSONArray();
            for (Object r : com.alibaba.fastjson.JSON.parseArray(TestHooks.received(path))) {
                if (r.toString().contains(marker)) got[0].add(r);
            }
            return got[0].size() >= n;
        }, 10000);
        return got[0];
    }

    /** A PNG file with the text drawn on it (a photo of a document). */
    static java.io.File png(String name, String text) {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(640, 240, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        c.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(android.graphics.Color.BLACK);
        p.setTextSize(40);
        int y = 60;
        for (String line : text.split("\n")) {
            c.drawText(line, 20, y, p);
            y += 56;
        }
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    /** Answers the system picker that the activity (or its fragment) started with the file. */
    static void answerPicker(Activity activity, java.io.File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || !android.content.Intent.ACTION_GET_CONTENT.equals(asked.intent.getAction())) {
            throw new AssertionError("no picker started");
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        AppHost.idle();
    }

    /** Lays the whole list out (however long) and returns the text of the view textId of each row. */
    static java.util.List<String> texts(RecyclerView list, int textId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(textId);
            out.add(t == null ? null : ((android.widget.TextView) t).getText().toString());
        }
        return out;
    }

    /** The row at position i of the list, laid out. */
    static View rowAt(RecyclerView list, int i) {
        texts(list, View.NO_ID);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The text of the toast shown last (ReApp.showToast builds its own view), or null. */
    static String toast() {
        AppHost.idle();
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) return null;
        java.util.List<android.widget.TextView> tv = new java.util.ArrayList<>();
        if (t.getView() != null) collect(t.getView(), android.widget.TextView.class, tv);
        return tv.isEmpty() ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : tv.get(0).getText().toString();
    }

    /** A form POST to the backend path (after .../index.php/), as another client of the server; returns the body. */
    static String post(String path, String... kv) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", 80,
                    "/cross_cursor_server/public/index.php/" + path).openConnection();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
