/*
 * Tests the floating voice assistant service. switchOn does what the system would: it registers
 * the service's binder with the shadow application, turns the assistant switch on, confirms the
 * app asked to start the service, then creates and starts it and idles the looper. Tests then read
 * ReApp's static state, the foreground notification and the floating text view the service added
 * to the window manager, and drive that view with scripted speech. The @After destroys the service
 * before closing the tab.
 */
package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.kyleduo.switchbutton.SwitchButton;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Service.CrossCursorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

import standin.server.TestHooks;

/** The floating voice assistant (CrossCursorService) switched on and off, and a voice question answered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VoiceAssistantTest {
    private AssistTab tab;
    /**
     * Built in switchOn and destroyed in close, so a test never leaves a running service behind.
     */
    private ServiceController<CrossCursorService> service;

    @After
    public void close() {
        if (service != null) service.destroy();
        if (tab != null) tab.close();
    }

    /** The assistant switched on; the test plays the system's part: it creates the service that the app starts and binds. */
    private CrossCursorService switchOn() {
        return switchOn(AssistTab.open(true, 0, 0));
    }

    /**
     * Takes an already opened tab so a test can prepare its account first, as
     * newConsultShowsInTheAssistantsNotification does.
     */
    private CrossCursorService switchOn(AssistTab opened) {
        AssistTab.grant(Manifest.permission.RECORD_AUDIO);
        // With overlay drawing denied the switch turns itself back off, as
        // overlayPermissionAskedForThisApp shows, so it is granted here.
        ShadowSettings.setCanDrawOverlays(true);
        tab = opened;
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CrossCursorService.class);
        // Registering the binder before the switch turns on lets the app's bindService connect to
        // this service's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CrossCursorService.class), service.get().onBind(null));
        ((SwitchButton) tab.view(R.id.switch_bt2)).setChecked(true);
        assertEquals(CrossCursorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Flags 0 and start id 1; closeFromTheNotification later sends start id 2.
        service.create().startCommand(0, 1);
        // Runs the work the start posted to the main looper, so its effects can be checked once
        // this returns.
        AppHost.idle();
        return service.get();
    }

    private TextView floating(CrossCursorService s) {
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
        // The most recently added window view is taken as the assistant's overlay.
        return (TextView) wm.getViews().get(wm.getViews().size() - 1).findViewById(R.id.floating_text);
    }

    @Test
    public void switchOnAndOff() {
        CrossCursorService s = switchOn();
        assertTrue(ReApp.isServiceBackground);
        assertSame(s, ReApp.NoService);
        assertEquals(1, ReApp.current_prompt_idx); // knowledge mode
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("语音助手运行中", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("按住说话", floating(s).getText().toString());

        ((SwitchButton) tab.view(R.id.switch_bt2)).setChecked(false);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Switching off unbinds the same connection object ReApp holds and asks to stop the
        // service.
        assertTrue(app.getUnboundServiceConnections().contains(ReApp.serviceConnection));
        assertEquals(CrossCursorService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(ReApp.isServiceBackground);
    }

    @Test
    public void closeFromTheNotification() throws Exception {
        CrossCursorService s = switchOn();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("关闭", n.actions[0].title.toString());
        ShadowPendingIntent close = shadowOf(n.actions[0].actionIntent);
        // The close action's saved intent is delivered to the service as a second start command,
        // as tapping the action would do.
        service.withIntent(close.getSavedIntent()).startCommand(0, 2);
        AppHost.idle();
        assertFalse(((SwitchButton) tab.view(R.id.switch_bt2)).isChecked());
        assertFalse(ReApp.isServiceBackground);
        assertEquals(CrossCursorService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voiceQuestionAnsweredFromKnowledge() throws Exception {
        CrossCursorService s = switchOn();
        TextView button = floating(s);
        AppHost.speak("团队名称是什么", 0.5);
        AppHost.touch(button, MotionEvent.ACTION_DOWN, 500);
        // While the button is held, the recognised text is shown on it.
        assertTrue(AppHost.waitFor(() -> button.getText().toString().equals("团队名称是什么"), 5000));
        AppHost.touch(button, MotionEvent.ACTION_UP, 500);
        // Polls until ReApp.is_llm_run is false before reading the clipboard.
        assertTrue(AppHost.waitFor(() -> !ReApp.is_llm_run, 5000));
        assertEquals("晨光小组", ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("按住说话", button.getText().toString());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg != null && l.msg.contains("Failed to play"))); // the tone
    }

    @Test
    public void voiceQuestionAnsweredByTheLlmGoesToThePc() throws Exception {
        CrossCursorService s = switchOn();
        tab.pcOnline();
        TextView button = floating(s);
        AppHost.speak("周末适合去哪里爬山", 0.5);
        AppHost.touch(button, MotionEvent.ACTION_DOWN, 500);
        assertTrue(AppHost.waitFor(() -> button.getText().toString().equals("周末适合去哪里爬山"), 5000));
        AppHost.touch(button, MotionEvent.ACTION_UP, 500);
        String answer = tab.pcReceived();
        // The request last recorded for the LLM; its first message must start with the
        // detailed-answer instruction.
        JSONObject asked = AssistTab.lastLlmRequest();
        assertTrue(asked.getJSONArray("messages").getJSONObject(0).getString("content").startsWith("请提供详细、准确且具有实用价值的回答"));
        // The expected reply is recomputed by AssistTab.llmAnswer from that request and a string
        // built from the tab's phone, so the PC, the clipboard and the request are checked against
        // one another.
        assertEquals(AssistTab.llmAnswer(asked, "standin-" + tab.phone), answer);
        assertEquals(answer, ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(ReApp.is_llm_run);
    }

    @Test
    public void newConsultShowsInTheAssistantsNotification() {
        String phone = AssistTab.newPhone();
        // The TestHooks.setFirm callback for the new phone is handed to AssistTab.open, so the
        // account is set before the assistant is switched on.
        CrossCursorService s = switchOn(AssistTab.open(phone, true, 0, 0, () -> TestHooks.setFirm(phone, 1, "主任", true)));
        // An IM push whose JSON type is new_consult should raise the assistant's notification
        // 1001, with the content as its text.
        TestHooks.imPush(tab.phone, "新咨询", "", "{\"type\":\"new_consult\",\"content\":\"劳动争议咨询\"}");
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled for up to 10 s; title copes with a missing notification by returning null.
        assertTrue(AppHost.waitFor(() -> "有新咨询消息".equals(title(shadowOf(nm).getNotification(1001))), 10000));
        assertEquals("劳动争议咨询", shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void overlayPermissionAskedForThisApp() {
        AssistTab.grant(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(false);
        tab = AssistTab.open(true, 0, 0);
        SwitchButton sw = tab.view(R.id.switch_bt2);
        sw.setChecked(true);
        // Without overlay permission the switch flips back off and a dialog offers to grant it.
        assertFalse(sw.isChecked());
        Dialog d = ShadowDialog.getLatestDialog();
        // found is a fresh list for each test instance, so index 0 is the first view in this
        // dialog showing 去授权.
        d.getWindow().getDecorView().findViewsWithText(found, "去授权", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent settings = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.selvenex.crosscursor", settings.getDataString());
    }

    private final ArrayList<View> found = new ArrayList<>();

    /**
     * Returns null for a null notification, so the poll can run before one is posted.
     */
    private static String title(Notification n) {
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }
}
