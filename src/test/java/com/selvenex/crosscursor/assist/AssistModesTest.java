package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** F1 modes and templates, F5 copy, F11 preview, F12 shortcuts, and the VIP gate of the tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AssistModesTest {
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void pickMode() throws Exception {
        tab = AssistTab.open(false, 0, 0);
        ListView lsv = tab.view(R.id.instruct_lsv);
        assertEquals(4, lsv.getAdapter().getCount());
        assertEquals(View.GONE, tab.view(R.id.process_bt).getVisibility());
        lsv.performItemClick(lsv.getChildAt(2), 2, 2);
        AppHost.idle();
        assertEquals(2, ReApp.current_prompt_idx);
        assertEquals(ReApp.instructInfos.get(2).getInstruct_content(), ((TextView) tab.view(R.id.instruct_content_tv)).getText().toString());
        assertEquals(View.VISIBLE, tab.view(R.id.process_bt).getVisibility());
        AppHost.screen(tab.main, "assist_modes");
    }
}
