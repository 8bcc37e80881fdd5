package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** F3: ask and answer in each mode (knowledge base, LLM templates) and the token quota. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AssistAnswerTest {
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    private String ask(int mode, String question) {
        ListView modes = tab.view(R.id.instruct_lsv);
        modes.performItemClick(modes.getChildAt(mode), mode, mode);
        ((EditText) tab.view(R.id.user_input_ed)).setText(question);
        tab.click(R.id.process_bt);
        AppHost.idle();
        return tab.input();
    }

    @Test
    public void knowledgeBaseAnswers() {
        tab = AssistTab.open(false, 0, 0);
        assertEquals("晨光小组", ask(1, "我们的团队名称是什么"));
    }

    @Test
    public void knowledgeMatchesWordsPinyinAndMeaning() {
        tab = AssistTab.open(false, 0, 0).withAsr();
        assertEquals("晨光小组", ask(1, "名称叫什么，我们团队")); // every character of the title
        assertEquals("晨光小组", ask(1, "团对名称")); // same sound, another character
        assertEquals("示范有限公司", ask(1, "这份材料的著作权归谁所有")); // nearest in meaning
    }

    @Test
    public void noTokensNoLlm() {
        tab = AssistTab.open(false, 0, 0);
        assertEquals("帮我润色这句话", ask(2, "帮我润色这句话"));
        assertEquals("AI辅助额度不足", AssistTab.lastToast());
        assertTrue(tab.view(R.id.process_bt).isClickable());
    }
}
