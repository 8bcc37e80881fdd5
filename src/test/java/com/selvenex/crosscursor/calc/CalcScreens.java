package com.selvenex.crosscursor.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.robolectric.shadows.ShadowEnvironment;

import standin.server.TestHooks;

/** The steps the calculator tests share: an account, the toolbox tab, the pickers and the toolbar. */
final class CalcScreens {

    private CalcScreens() {
    }

    /**
     * Registers a new account through the stand-in server (SendSmsCode, then Register with the code,
     * the form POSTs of the app's Register screen), stores it as the app does after login
     * (ReApp.UpdateUinfo), starts the app, opens the '工具' tab and taps the tool's button (found by
     * id, or by tag for the two buttons that have no id). Returns the tool's screen.
     */
    static Activity openTool(int buttonId, String buttonTag) {
        TestHooks.start();
        String phone = "139" + String.format("%08d", new Random().nextInt(100_000_000));
        assertEquals("Suc", AppHost.post("Main/SendSmsCode", "phone", phone));
        String account = AppHost.post("Main/Register", "phone", phone, "pwd", "pw123456", "name", "calc",
                "sms", TestHooks.smsCode(phone));
        ReApp.UpdateUinfo(account);
        // a device has shared storage (MainActivityV2 asks Environment about it)
        ShadowEnvironment.addExternalDir("sdcard");
        Activity main = AppHost.launch(true);
        assertTrue("main screen, not " + main, main instanceof MainActivityV2);
        TabLayout tabs = main.findViewById(R.id.main_tbl);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("工具".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).view.performClick();
        }
        AppHost.idle();
        View bt = buttonTag != null ? main.getWindow().getDecorView().findViewWithTag(buttonTag) : main.findViewById(buttonId);
        assertNotNull("toolbox button", bt);
        bt.performClick();
        Activity tool = AppHost.next(main);
        AppHost.idle();
        return tool;
    }

    /** Taps the toolbar icon at this index (AddCustomToolBarItem order: reset, then calculate). */
    static void toolbar(BaseActivity a, int index) {
        a.tool_bar_lay.getChildAt(index).performClick();
        AppHost.idle();
    }

    /** Taps the view, then in the date picker it opens turns the wheels to yyyy-MM-dd and confirms. */
    static void pickDate(Activity a, int viewId, String date) {
        a.findViewById(viewId).performClick();
        String[] f = date.split("-");
        pick(f[0] + "年", f[1] + "月", f[2] + "日");
    }

    /** Taps the view, then picks the option with this text in the picker it opens and confirms. */
    static void pickOption(Activity a, int viewId, String option) {
        a.findViewById(viewId).performClick();
        pick(option);
    }

    /** In the picker dialog on screen, turns each wheel in order to the item with the text, then taps 确定. */
    static void pick(String... items) {
        Dialog d = AppHost.dialog();
        List<NumberPicker> wheels = AppHost.all(d.getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < items.length; i++) {
            NumberPicker p = wheels.get(i);
            int idx = Arrays.asList(p.getDisplayedValues()).indexOf(items[i]);
            assertTrue(items[i] + " in " + Arrays.toString(p.getDisplayedValues()), idx >= 0);
            int old = p.getValue();
            p.setValue(idx);
            shadowOf(p).getOnValueChangeListener().onValueChange(p, old, idx);
        }
        AppHost.press(d, "确定", false);
    }

    /** The texts of the dialog showing now, joined by new lines. */
    static String dialogText() {
        StringBuilder out = new StringBuilder();
        for (TextView tv : AppHost.all(AppHost.dialog().getWindow().getDecorView(), TextView.class)) out.append(tv.getText()).append('\n');
        return out.toString();
    }
}
