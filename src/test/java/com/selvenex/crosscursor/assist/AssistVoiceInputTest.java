/*
 * Drives the assist tab's hold-to-talk button. Each test grants microphone permission and opens
 * the tab through talkButton, scripts what will be heard with AppHost.speak, replays touch events
 * on the button, and polls the input text. The @After closes whichever tab was opened. The tests
 * cover inserting at the cursor, cancelling by sliding up, and submitting at once in the second
 * instruction mode.
 */
package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Hold to talk into the input, slide up to cancel, instant mode (ASRKtUtils over the speech stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AssistVoiceInputTest {
    /**
     * Set by talkButton; it stays null if a test fails before a tab opens, which close checks for.
     */
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    private View talkButton() throws Exception {
        AssistTab.grant(Manifest.permission.RECORD_AUDIO);
        tab = AssistTab.open(true, 0, 0);
        return tab.view(R.id.asr_bt);
    }

    @Test
    public void holdToTalkInsertsAtCursor() throws Exception {
        View asr = talkButton();
        EditText ed = tab.view(R.id.user_input_ed);
        ed.setText("甲乙");
        // The caret sits between 甲 and 乙, so the four recognised characters land there, giving
        // 甲你好世界乙 with the caret at 1 + 4 = 5.
        ed.setSelection(1);
        AppHost.speak("你好世界", 0.6);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 1000);
        assertEquals(View.VISIBLE, tab.view(R.id.asr_action_tip_tv).getVisibility());
        // Recognition runs asynchronously, so the text is polled for up to 5000 ms rather than
        // read right after the press.
        assertTrue(AppHost.waitFor(() -> tab.input().equals("甲你好世界乙"), 5000));
        assertEquals(5, ed.getSelectionStart());
        AppHost.touch(asr, MotionEvent.ACTION_UP, 1000);
        assertEquals(View.GONE, tab.view(R.id.asr_action_tip_tv).getVisibility());
    }

    @Test
    public void slideUpCancels() throws Exception {
        View asr = talkButton();
        ((EditText) tab.view(R.id.user_input_ed)).setText("原文");
        AppHost.speak("一二三四五六七八九十", 2);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 1000);
        // More than the two original characters means partial speech has already been inserted
        // before the finger moves.
        assertTrue(AppHost.waitFor(() -> tab.input().length() > 2, 5000));
        AppHost.touch(asr, MotionEvent.ACTION_MOVE, 1000 - 200); // under 100dp (300px): goes on
        // A 400 px rise passes the 300 px limit, so recording is cancelled and the field holds
        // only its text from before speaking.
        AppHost.touch(asr, MotionEvent.ACTION_MOVE, 1000 - 400);
        assertEquals("原文", tab.input());
        AppHost.waitFor(() -> false, 2200); // the rest of the speech is dropped
        assertEquals("原文", tab.input());
    }

    @Test
    public void instantModeSubmitsOnRelease() throws Exception {
        View asr = talkButton();
        tab.click(R.id.switch_bt1);
        ListView modes = tab.view(R.id.instruct_lsv);
        // Row 1 of the instruction list; in that mode releasing the button submits the recognised
        // question, and the field then shows the answer.
        modes.performItemClick(modes.getChildAt(1), 1, 1); // knowledge mode
        AppHost.speak("团队名称是什么", 0.5);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 1000);
        assertTrue(AppHost.waitFor(() -> tab.input().equals("团队名称是什么"), 5000));
        AppHost.touch(asr, MotionEvent.ACTION_UP, 1000);
        assertEquals("晨光小组", tab.input());
    }
}
