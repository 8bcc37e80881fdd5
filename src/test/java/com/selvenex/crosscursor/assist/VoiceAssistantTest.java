package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** F10 / J8: the floating voice assistant (CrossCursorService) switched on and off, and a voice question answered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VoiceAssistantTest {
    private AssistTab tab;
    private ServiceController<CrossCursorService> service;

    @After
    public void close() {
        if (service != null) service.destroy();
        if (tab != null) tab.close();
    }

    /** The assistant switched on; the test plays the system's part: it creates the service that the app starts and binds. */
    private CrossCursorService switchOn() {
        AssistTab.grant(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        tab = AssistTab.open(true, 0, 0).withAsr();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CrossCursorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CrossCursorService.class), service.get().onBind(null));
        ((SwitchButton) tab.view(R.id.switch_bt2)).setChecked(true);
        assertEquals(CrossCursorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.create().startCommand(0, 1);
        AppHost.idle();
        return service.get();
    }

    private TextView floating(CrossCursorService s) {
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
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
        AssistTab.speak("团队名称是什么", 0.5);
        AssistTab.touch(button, MotionEvent.ACTION_DOWN, 500);
        assertTrue(AppHost.waitFor(() -> button.getText().toString().equals("团队名称是什么"), 5000));
        AssistTab.touch(button, MotionEvent.ACTION_UP, 500);
        assertTrue(AppHost.waitFor(() -> !ReApp.is_llm_run, 5000));
        assertEquals("晨光小组", ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("按住说话", button.getText().toString());
    }
}
