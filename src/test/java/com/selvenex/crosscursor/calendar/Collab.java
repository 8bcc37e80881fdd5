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

    /** The picker's wheels in order, set to the given indexes (null: left alone), then its submit pressed. */
    static void pick(Integer... values) {
        android.app.Dialog d = AppHost.dialog();
        java.util.List<android.widget.NumberPicker> wheels = AppHost.all(d.getWindow().getDecorView(), android.widget.NumberPicker.class);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            android.widget.NumberPicker w = wheels.get(i);
            int old = w.getValue();
            w.setValue(values[i]);
            // as a user's scroll of the wheel reports it
            android.widget.NumberPicker.OnValueChangeListener l = shadowOf(w).getOnValueChangeListener();
            if (l != null) l.onValueChange(w, old, values[i]);
        }
        AppHost.press(d, "确定", false);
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
        AppHost.pull(layout, -600);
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
}
