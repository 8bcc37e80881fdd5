package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Fragment.Agent.FraAgentChat;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/**
 * The way into the agent chat tab for the tests: an account registered on the stand-in server as
 * the app registers one (SendSmsCode, then Register with the code), given tokens by the test's own
 * call, logged in and stored as the app's login screen stores it (ReApp.UpdateUinfo); then the app's start
 * (Welcome goes on to MainActivityV2, whose sync hands over the tokens and the encrypted LLM
 * configuration) and the first tab, "对话".
 */
final class AgentTab {
    static final String PWD = "pw123456";
    private static final AtomicInteger SEQ = new AtomicInteger();

    final String phone;
    final FragmentActivity main;
    final FraAgentChat fra;

    private AgentTab(String phone, FragmentActivity main, FraAgentChat fra) {
        this.phone = phone;
        this.main = main;
        this.fra = fra;
    }

    /** A new account with the tokens given, on the agent chat tab. */
    static AgentTab open(long tokens) {
        TestHooks.start();
        TestHooks.llmDelay(0);
        String phone = String.format("137%04d%04d", (int) (System.nanoTime() / 1000 % 10000), SEQ.incrementAndGet());
        TestHooks.signUp(phone, PWD, "对话测试");
        if (tokens != 0) TestHooks.grantTokens(phone, tokens, 0);
        // what the app's login screen stores
        ReApp.UpdateUinfo(TestHooks.login(phone, PWD));
        FragmentActivity main = (FragmentActivity) AppHost.launch(true);
        assertTrue("the start's sync", AppHost.waitFor(() -> TestHooks.received("Main/SynUserInfo").contains(phone)
                && ReApp.LUInfo.getTokens() == tokens, 10000));
        ((ViewPager) main.findViewById(R.id.main_vp)).setCurrentItem(0);
        AppHost.idle();
        shown = main.getWindow().getDecorView();
        FraAgentChat fra = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FraAgentChat) fra = (FraAgentChat) f;
        }
        return new AgentTab(phone, main, fra);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) fra.getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        AppHost.idle();
    }

    void type(String text) {
        ((TextView) view(R.id.agent_input_et)).setText(text);
        AppHost.idle();
    }

    String input() {
        return ((TextView) view(R.id.agent_input_et)).getText().toString();
    }

    private static View shown;
    private static android.graphics.Canvas canvas;

    /**
     * Draws the screen once, as a display does each frame: under Robolectric nothing draws, and
     * animations that move on while drawing (the history drawer's slide, computeScroll) stand still.
     */
    static void frame() {
        if (shown == null || shown.getWidth() == 0) return;
        if (canvas == null || canvas.getWidth() != shown.getWidth() || canvas.getHeight() != shown.getHeight()) {
            canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888));
        }
        shown.draw(canvas);
    }

    /** Types the text, presses send, and waits until the answer is shown whole (the send button is back). */
    String ask(String text) {
        type(text);
        int before = chatText().length();
        click(R.id.agent_send_bt);
        assertTrue("an answer", waitFor(() -> !running(), 60000));
        // the typewriter shows the answer bit by bit, on the main looper's clock
        assertTrue("the whole answer", waitFor(() -> field("typewriterRunnable") == null, 60000));
        return chatText();
    }

    /**
     * Waits (up to ms of real time) for the condition, running the main looper meanwhile and moving
     * its clock on (the app's typewriter and countdowns post delayed steps).
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        for (int n = 0; System.currentTimeMillis() < end; n++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            if (n % 4 == 1) frame();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return condition.getAsBoolean();
    }

    /** True while a task runs (the send button shows the stop icon, its tag is the app's own state). */
    boolean running() {
        return (Boolean) field("isAgentRunning");
    }

    /** A field of the tab's fragment (its state that no view shows). */
    Object field(String name) {
        try {
            java.lang.reflect.Field f = FraAgentChat.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(fra);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All text shown in the chat list, item after item. */
    String chatText() {
        return AppHost.shownText(view(R.id.agent_chat_rcv));
    }

    /** Opens the history drawer with its button and waits until it is open and lists the text. */
    void openHistory(String shows) {
        click(R.id.agent_menu_fab);
        androidx.drawerlayout.widget.DrawerLayout drawer = view(R.id.agent_drawer);
        StringBuilder listed = new StringBuilder();
        assertTrue("history lists " + shows + ": " + listed, waitFor(() -> {
            listed.setLength(0);
            listed.append(AppHost.shownText(view(R.id.agent_history_rcv)));
            return drawer.isDrawerOpen(androidx.core.view.GravityCompat.START) && listed.toString().contains(shows);
        }, 10000));
    }

    /** Clicks the clickable view around the shown text (in the tab). */
    void clickText(String text) {
        // the list may still be laying out its rows
        waitFor(() -> AppHost.byText(fra.getView(), text, true) != null, 5000);
        View v = AppHost.byText(fra.getView(), text, true);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        if (v == null) throw new AssertionError("no clickable view shows " + text + " in " + AppHost.shownText(fra.getView()));
        v.performClick();
        AppHost.idle();
    }

    /** The chips of the selected files above the input. */
    String files() {
        return AppHost.shownText(view(R.id.agent_files_chips_lay));
    }

    /** Lets a round still running end: it would post to the next test's looper. */
    void close() {
        TestHooks.llmDelay(0);
        waitFor(() -> !running(), 30000);
    }
}
