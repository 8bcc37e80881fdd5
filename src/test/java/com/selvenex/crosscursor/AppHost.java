package com.selvenex.crosscursor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.server.TestHooks;

/**
 * The host's part, as Android would play it: starts the stand-in server, starts the launcher
 * activity of the manifest (Robolectric has created ReApp from the manifest by then), answers the
 * permission request, and follows the activities that the app starts; and what the tests of all
 * areas share to look at and press what is on screen, to speak to the microphone and to post to
 * the stand-in server.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the launcher activity, grants or denies what it asks, and returns the screen the app ends on. */
    public static Activity launch(boolean grantPermissions) {
        TestHooks.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Intent launcher = new Intent(main).setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity welcome = start(launcher);
        String[] asked = shadowOf(welcome).getLastRequestedPermission() == null
                ? null : shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grantPermissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, results);
        }
        return next(welcome);
    }

    /** Starts the activity of the intent through its whole start (create, start, resume). */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity that `from` started last (started for real), or `from` itself when it started none. */
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Intents for the system's screens (the permission dialog) have no component here: skip them.
        while (started != null && started.getComponent() == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started == null ? from : start(started);
    }

    /** Runs what is due on the main looper, and lets background threads post their results. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to ms) for the condition, running the main looper meanwhile. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Writes the screen as target/screens/NAME.png and its view tree as NAME.txt. */
    public static void screen(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder tree = new StringBuilder(a.getClass().getName()).append('\n');
        dump(root, 0, tree);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            out.write(tree.toString().getBytes("UTF-8"));
        }
    }

    private static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id of no resource
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), depth + 1, out);
            }
        }
    }

    // ---- looking at and pressing what is on screen ----

    /** The first TextView under v whose text is text (shownOnly: among the shown views only), or null. */
    public static TextView byText(View v, String text, boolean shownOnly) {
        if (shownOnly && v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = byText(((ViewGroup) v).getChildAt(i), text, shownOnly);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under v that have one, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The same texts, each on a line of its own (each followed by a newline). */
    public static String shownText(View v) {
        StringBuilder sb = new StringBuilder();
        for (String s : texts(v)) sb.append(s).append('\n');
        return sb.toString();
    }

    /** The views of the type under v (v too), in order, shown or not. */
    public static <T> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The ListView of the id, laid out 1080 x 4000 pixels (so that it has its rows as views). */
    public static ListView list(Activity a, int id) {
        ListView lv = a.findViewById(id);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 4000);
        return lv;
    }

    /** The text of the last toast (ReApp.showToast puts it in a TextView of the toast's view), or "" when none. */
    public static String lastToast() {
        idle();
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return "";
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        return String.join("\n", texts(t.getView()));
    }

    /** Waits (up to 10 s) for a toast whose text contains the part. */
    public static boolean waitToast(String part) {
        return waitFor(() -> lastToast().contains(part), 10000);
    }

    public static void click(View v) {
        if (v == null) throw new AssertionError("no view to click");
        v.performClick();
        idle();
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** Clicks the view under root whose text is text (shownOnly: among the shown views only). */
    public static void clickText(View root, String text, boolean shownOnly) {
        View v = byText(root, text, shownOnly);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        click(v);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The dialog shown last (a GEDialog, a picker, a bottom sheet), with the looper's work done; fails when none shows. */
    public static Dialog dialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        return d;
    }

    /** Presses the button (or any view) of the dialog whose text is text (shownOnly: among its shown views only). */
    public static void press(Dialog d, String text, boolean shownOnly) {
        clickText(d.getWindow().getDecorView(), text, shownOnly);
    }

    /** Drags the pull-to-refresh layout by dy pixels (down: refresh, up: load more) and lets go. */
    public static void pull(View layout, int dy) {
        float x = layout.getWidth() / 2f, y = dy > 0 ? 10 : layout.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    /** A touch on the view at height y (raw screen pixels), x 10. */
    public static void touch(View v, int action, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    // ---- the device's files, the speech stand-in, the stand-in server ----

    /** A 16 kHz mono 16-bit WAV of silence lasting the seconds. */
    public static byte[] wav(double seconds) {
        int samples = (int) (16000 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return b.array();
    }

    /**
     * What the microphone will hear (the speech stand-in): a silent WAV of the seconds whose sidecar
     * text is what is said, named by the crosscursor.asr.wav property.
     */
    public static void speak(String text, double seconds) throws IOException {
        File f = File.createTempFile("speech", ".wav");
        Files.write(f.toPath(), wav(seconds));
        File said = new File(f.getPath() + ".txt");
        Files.write(said.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.deleteOnExit();
        said.deleteOnExit();
        System.setProperty("crosscursor.asr.wav", f.getPath());
    }

    /** A form POST to the backend path (after .../index.php/), as the app's MyHttp sends it; returns the body. */
    public static String post(String path, String... kv) {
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
