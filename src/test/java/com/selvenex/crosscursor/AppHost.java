package com.selvenex.crosscursor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import standin.server.TestHooks;

/**
 * The host's part, as Android would play it: starts the stand-in server, starts the launcher
 * activity of the manifest (Robolectric has created ReApp from the manifest by then), answers the
 * permission request, and follows the activities that the app starts.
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
}
