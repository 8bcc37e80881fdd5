package com.selvenex.crosscursor.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/** What the IM and team tests share: accounts, the main screen logged in to IM, dialogs. */
final class ImUi {

    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private ImUi() {
    }

    /** A phone number no test of this JVM has used yet. */
    static String newPhone() {
        return String.format("136%08d", serial.incrementAndGet() % 100000000);
    }

    /** Makes an account as the app's Register screen does (TestHooks.signUp); returns the account JSON. */
    static String signUp(String phone, String name) {
        return TestHooks.signUp(phone, "pw123456", name);
    }

    /**
     * Makes an account, stores it the way Login does after a login (ReApp.UpdateUinfo), starts the
     * app and waits until the main screen has logged in to the IM server.
     */
    static MainActivityV2 mainScreen(String phone, String name) {
        TestHooks.start();
        ReApp.UpdateUinfo(signUp(phone, name));
        return launchMain(phone);
    }

    private static MainActivityV2 launchMain(String phone) {
        // the IM state as in a new process (Robolectric keeps the app's statics from test to test)
        ReApp.is_pc_onlie = false;
        ReApp.isLoginIM = false;
        com.selvenex.crosscursor.Helper.IMManger.CurrentConversationId = "";
        Activity a = AppHost.launch(true);
        if (!(a instanceof MainActivityV2)) throw new AssertionError("not the main screen: " + a);
        if (!AppHost.waitFor(() -> ReApp.isLoginIM && online(phone), 10000)) throw new AssertionError("no IM login");
        return (MainActivityV2) a;
    }

    /** The main screen of a new account that is a member of the firm (Team.FIRMS), as Login stores it. */
    static MainActivityV2 mainScreen(String phone, String name, int firmId) {
        TestHooks.start();
        signUp(phone, name);
        ReApp.UpdateUinfo(TestHooks.setFirm(phone, firmId, "律师", false));
        return launchMain(phone);
    }

    /** A new account that is a member of the firm (not logged in on this phone). */
    static void colleague(String phone, String name, int firmId) {
        signUp(phone, name);
        TestHooks.setFirm(phone, firmId, "律师", false);
    }

    /** Opens the '工具' tab and presses the tool button; returns the screen it opens. */
    static Activity openTool(MainActivityV2 main, int buttonId) {
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        tabs.getTabAt(3).select();
        AppHost.idle();
        AppHost.click(main, buttonId);
        return waitNext(main);
    }

    /** A chat message as the app's IMManger.BuildChatMsg makes it (CCIMMsg JSON). */
    static String chatMsg(String sid, String sname, String toid, String toname, String conv, String content, long stp) {
        return chatMsg(sid, sname, toid, toname, conv, 0, content, "", stp);
    }

    /** The same with a message type (1 image, 3 file: content is the bucket URL, note the file name). */
    static String chatMsg(String sid, String sname, String toid, String toname, String conv, int type, String content, String note, long stp) {
        JSONObject m = new JSONObject(true);
        m.put("conversation_id", conv);
        m.put("msg_type", type);
        m.put("sid", sid);
        m.put("sname", sname);
        m.put("toid", toid);
        m.put("toname", toname);
        m.put("content", content);
        m.put("note", note);
        m.put("stp", stp);
        return m.toJSONString();
    }

    /** Answers the picker that the activity started last for a result with the code and data. */
    static void answerPicker(Activity a, int resultCode, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        if (asked == null) throw new AssertionError("no picker was started");
        shadowOf(a).receiveResult(asked.intent, resultCode, data);
        AppHost.idle();
    }

    /** A small PNG picture in the app's cache. */
    static java.io.File picture(String name) throws IOException {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.rgb(47, 107, 255));
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Waits (up to 10 s) for an AlertDialog whose title or text contains the part. */
    static AlertDialog waitAlert(String part) {
        AlertDialog[] found = new AlertDialog[1];
        AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && (AppHost.shownText(d.getWindow().getDecorView()).contains(part)
                    || String.valueOf(shadowOf(d).getTitle()).contains(part))) found[0] = d;
            return found[0] != null;
        }, 10000);
        if (found[0] == null) throw new AssertionError("no alert with: " + part);
        return found[0];
    }

    /** Presses the item of the list dialog with that label. */
    static void pickItem(AlertDialog d, String label) {
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(d).clickOnItem(i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Types into the dialog's first EditText and presses its positive button. */
    static void answer(AlertDialog d, String text) {
        if (text != null) first(d.getWindow().getDecorView(), EditText.class).setText(text);
        AppHost.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Ticks the check box whose text contains the part. */
    static void tick(AlertDialog d, String part) {
        View v = d.getWindow().getDecorView();
        for (CheckBox cb : AppHost.all(v, CheckBox.class)) {
            if (cb.getText().toString().contains(part)) cb.setChecked(true);
        }
    }

    static <T extends View> T first(View v, Class<T> type) {
        List<T> l = AppHost.all(v, type);
        if (l.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
        return l.get(0);
    }

    /** The row of the list whose texts contain the part, or null. */
    static View row(ViewGroup list, String part) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.shownText(list.getChildAt(i)).contains(part)) return list.getChildAt(i);
        }
        return null;
    }

    /** The last request to the path (suffix) that the server received with that phone, or null. */
    static JSONObject lastReceived(String path, String phone) {
        JSONObject found = null;
        for (Object o : JSON.parseArray(TestHooks.received(path))) {
            if (phone.equals(((JSONObject) o).getString("phone"))) found = (JSONObject) o;
        }
        return found;
    }

    static boolean online(String uid) {
        return JSON.parseArray(TestHooks.imOnline()).contains(uid);
    }

    /** The data lines that the test IM client uid got, as a JSON array. */
    static JSONArray dataLines(String uid) {
        JSONArray out = new JSONArray();
        for (Object o : JSON.parseArray(TestHooks.imInbox(uid))) {
            if ("data".equals(((JSONObject) o).getString("type"))) out.add(o);
        }
        return out;
    }

    /** Waits (up to 10 s) for a shown dialog whose text contains the part, and returns it. */
    static Dialog waitDialog(String part) {
        Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && AppHost.shownText(d.getWindow().getDecorView()).contains(part)) found[0] = d;
            return found[0] != null;
        }, 10000);
        if (found[0] == null) throw new AssertionError("no dialog with: " + part);
        return found[0];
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
}
