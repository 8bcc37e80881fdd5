package com.selvenex.crosscursor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.selvenex.crosscursor.AppHost;

import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/** What the start area's tests share: accounts, the app's start logged in, dialogs, following the screens. */
final class Ui {

    private static final AtomicInteger serial = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private Ui() {
    }

    /** A phone number no test of this JVM has used yet (11 digits starting with 1). */
    static String newPhone() {
        return String.format("137%08d", serial.incrementAndGet() % 100000000);
    }

    /**
     * Makes an account on the stand-in server as the app's Register screen does, then starts the
     * app logged in (see {@link #startLoggedIn}): it opens the main screen.
     */
    static MainActivityV2 loggedIn(String phone, String pwd) {
        TestHooks.start();
        TestHooks.signUp(phone, pwd, "测试用户");
        return startLoggedIn(phone, pwd);
    }

    /** Stores the user the way the Login screen does (ReApp.UpdateUinfo of the Login reply) and starts the app. */
    static MainActivityV2 startLoggedIn(String phone, String pwd) {
        ReApp.UpdateUinfo(TestHooks.login(phone, pwd));
        return (MainActivityV2) AppHost.launch(true);
    }

    /** The shown dialog whose title (or any text) is the given one, or null. */
    static Dialog dialog(String text) {
        AppHost.idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppHost.byText(d.getWindow().getDecorView(), text, false) != null) return d;
        }
        return null;
    }

    /** Waits (up to 10 s) for the app to start an activity, starts it and returns it; null when none came. */
    static Activity waitNext(Activity from) {
        Intent[] seen = new Intent[1];
        AppHost.waitFor(() -> {
            seen[0] = shadowOf(from).peekNextStartedActivity();
            if (seen[0] == null) seen[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return seen[0] != null && seen[0].getComponent() != null;
        }, 10000);
        return seen[0] == null || seen[0].getComponent() == null ? null : AppHost.next(from);
    }
}
