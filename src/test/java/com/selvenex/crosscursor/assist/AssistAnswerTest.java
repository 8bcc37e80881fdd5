package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.TestHooks;

/** Ask and answer in each mode (knowledge base, LLM templates) and the token quota. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AssistAnswerTest {
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    /**
     * mode serves as the row index, position and id; getChildAt(mode) assumes the row is on
     * screen. Only one idle runs before the input is read, so LLM answers may not be there yet and
     * callers wait.
     */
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
        // Zero tokens: a knowledge-base answer needs no LLM quota.
        tab = AssistTab.open(false, 0, 0);
        assertEquals("晨光小组", ask(1, "我们的团队名称是什么"));
    }

    @Test
    public void knowledgeMatchesWordsPinyinAndMeaning() {
        tab = AssistTab.open(false, 0, 0);
        assertEquals("晨光小组", ask(1, "名称叫什么，我们团队")); // every character of the title
        assertEquals("晨光小组", ask(1, "团对名称")); // same sound, another character
        ask(1, "这份材料的著作权归谁所有");
        // The meaning match is awaited rather than read at once, unlike the two lookups above.
        assertTrue(AppHost.waitFor(() -> tab.input().equals("示范有限公司"), 10000)); // nearest in meaning
    }

    @Test
    public void templateAnswerStreamedIntoTheInput() throws Exception {
        // 100000 tokens so the LLM path is allowed.
        tab = AssistTab.open(false, 100000, 0);
        List<String> shown = new ArrayList<>();
        ((EditText) tab.view(R.id.user_input_ed)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        ask(2, "这个合同咋签呀");
        // The button becomes clickable again once the stream has ended.
        assertTrue(AppHost.waitFor(tab.view(R.id.process_bt)::isClickable, 10000));
        JSONObject req = AssistTab.lastLlmRequest();
        JSONArray msgs = req.getJSONArray("messages");
        // The system message is the mode's template content, and the user message is the question
        // verbatim.
        assertEquals(ReApp.instructInfos.get(2).getInstruct_content(), msgs.getJSONObject(0).getString("content"));
        assertEquals("这个合同咋签呀", msgs.getJSONObject(1).getString("content"));
        assertTrue(req.getBooleanValue("stream"));
        // Replays the recorded request unstreamed with the account's key, "standin-" plus the
        // phone, to get the full expected answer.
        String answer = AssistTab.llmAnswer(req, "standin-" + tab.phone);
        assertEquals(answer, tab.input());
        assertTrue(shown.stream().anyMatch(t -> !t.isEmpty() && !t.equals(answer) && answer.startsWith(t))); // piece by piece
        // The tokens consumed must exceed the answer's length in characters.
        assertTrue(ReApp.current_launch_tokens_consume > tab.input().length());
    }

    @Test
    public void noKnowledgeAsksTheLlmAndFailureIsShown() throws Exception {
        tab = AssistTab.open(false, 100000, 0);
        ask(1, "周末适合去哪里爬山");
        // A knowledge-mode question with no matching entry falls back to the LLM.
        assertTrue(AppHost.waitFor(() -> TestHooks.received("v1/chat/completions").contains("周末适合去哪里爬山"), 10000));
        assertTrue(AppHost.waitFor(() -> tab.view(R.id.process_bt).isClickable(), 10000));
        // The fallback uses a generic system prompt instead of a template.
        assertEquals("请提供详细、准确且具有实用价值的回答",
                AssistTab.lastLlmRequest().getJSONArray("messages").getJSONObject(0).getString("content"));
        // The next LLM call fails; its error code must come back as a toast, with the button
        // re-enabled.
        TestHooks.llmFail(1);
        ask(2, "帮我润色");
        assertTrue(AppHost.waitFor(() -> tab.view(R.id.process_bt).isClickable(), 10000));
        assertEquals("异常 ErrCode:AI5", AppHost.lastToast());
    }

    @Test
    public void noTokensNoLlm() {
        tab = AssistTab.open(false, 0, 0);
        // With no tokens, template mode leaves the question untouched and shows a quota toast
        // instead of calling the LLM.
        assertEquals("帮我润色这句话", ask(2, "帮我润色这句话"));
        assertEquals("AI辅助额度不足", AppHost.lastToast());
        assertTrue(tab.view(R.id.process_bt).isClickable());
    }
}
