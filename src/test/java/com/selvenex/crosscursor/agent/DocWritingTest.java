package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.PracticalFunctions.DynamicFormActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.server.TestHooks;

/**
 * Document writing from the chat: the key points confirmed (edited) or the panel cancelled, a
 * document from a local template exported as .docx, an element-style document opened in its form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DocWritingTest {
    private static final String LLM = "/v1/chat/completions";
    /**
     * Set by each test; close() skips it when null, so a test that fails before the tab opens does
     * not also fail in teardown.
     */
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void localTemplateWithEditedKeyPointsExportsDocx() throws Exception {
        tab = AgentTab.open(100000);
        tab.type("请起草一份“律师函”。原告：张三，被告：李四，借款金额：5万元");
        tab.click(R.id.agent_send_bt);
        // Awaiting the defendant's value, not just the confirm button, ensures the extracted
        // points have filled the panel before one of them is edited.
        Sheet points = Sheet.showing("确认继续").await("李四");
        AppHost.screen(tab.main, "agent_key_points");
        ((EditText) withText(points.dialog.getWindow().getDecorView(), "李四")).setText("李四（住上海市）");
        points.click("确认继续");
        // Both conditions must hold, the second read through tab.field, before the chat text is
        // taken as final.
        assertTrue(AgentTab.waitFor(() -> !tab.running() && tab.field("typewriterRunnable") == null, 60000));
        String shown = tab.chatText();
        assertTrue(shown, shown.contains("已参考模板《律师函》生成《律师函》"));
        // The legal-document system prompt must have reached the LLM, which shows the template
        // path was taken.
        assertTrue(TestHooks.received(LLM).contains("【法律文书生成助手】"));

        tab.clickText("律师函.docx");
        // The export is expected in the public Downloads folder under the template's name.
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "律师函.docx");
        // Sheet.opened drains every started activity and keeps the last data URI, so this passes
        // once the viewer intent for the exported file appears.
        assertTrue(AgentTab.waitFor(() -> Sheet.opened(tab).endsWith("律师函.docx"), 10000));
        String text = Sheet.docxText(out);
        // Both the edited value and the untouched amount must reach the document.
        assertTrue(text, text.contains("李四（住上海市）") && text.contains("5万元"));
    }

    @Test
    public void elementStyleDocumentOpensItsForm() throws Exception {
        tab = AgentTab.open(100000);
        tab.type("帮我写一份民间借贷纠纷的起诉状，原告：张三，被告：李四，借款金额：5万元");
        tab.click(R.id.agent_send_bt);
        // the panel closed without confirming: the points extracted go on as they are
        Sheet points = Sheet.showing("确认继续").await("张三");
        // Cancelling rather than confirming must still let generation go on with the extracted
        // points unchanged.
        points.dialog.cancel();
        assertTrue(AgentTab.waitFor(() -> !tab.running() && tab.field("typewriterRunnable") == null, 60000));
        assertTrue(TestHooks.received("Main/GetEBDData").length() > 0);
        assertTrue(tab.chatText().contains("已为您打开 '民事起诉状（民间借贷纠纷）' 文书填写窗口"));

        tab.clickText("EBD面板");
        // Skips started intents that have no component until one names an activity; if the queue
        // empties, form is null and the next line throws.
        Intent form = Shadows.shadowOf(tab.main).getNextStartedActivity();
        while (form != null && form.getComponent() == null) form = Shadows.shadowOf(tab.main).getNextStartedActivity();
        assertEquals(DynamicFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("民事起诉状（民间借贷纠纷）", form.getStringExtra("name"));
        // The extracted plaintiff value must be carried into the form's data_structure extra.
        assertTrue(form.getStringExtra("data_structure"), form.getStringExtra("data_structure").contains("张三"));
    }

    @Test
    public void keyPointsReextractedPausedTrimmedAndTheReviewApplied() throws Exception {
        tab = AgentTab.open(100000);
        // the first extraction fails: a placeholder row, which the user extracts again
        TestHooks.llmOn("提取和核对关键信息", 1, "");
        tab.type("请起草一份“律师函”。原告：张三，被告：李四，借款金额：5万元");
        tab.click(R.id.agent_send_bt);
        Sheet points = Sheet.showing("确认继续").await("（未提取到要点）");
        // A failed extraction also raises a toast, not only the placeholder.
        assertTrue(AppHost.lastToast(), AppHost.lastToast().startsWith("提取要点失败"));
        // an answer of plain strings, not points: the placeholder again
        TestHooks.llmOn("提取和核对关键信息", 1, "[\"原告：张三\",\"被告：李四\"]");
        points.click("重新提取");
        points.await("（未提取到要点）");
        points.click("重新提取");
        // The second re-extraction gets real points, so the scripted answer from above applied
        // only to the first click.
        points.await("李四");
        // paused, the panel outlasts its 10 seconds
        points.click("暂停");
        // Twelve seconds is past the 10-second countdown, yet the panel must still show, with its
        // paused remaining-time label.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertTrue(points.text(), points.dialog.isShowing() && points.text().contains("已暂停（剩余"));
        // a point removed
        AppHost.byText((View) withText(points.dialog.getWindow().getDecorView(), "被告").getParent(), "×", true).performClick();

        // the review of the document's lines answers line 2 (the first point) anew
        TestHooks.llmOn("资深的法律文书审查专家", 1, "[{\"id\": 2, \"content\": \"**原告**：张三（身份已核对）\"}]");
        points.click("确认继续");
        assertTrue(AgentTab.waitFor(() -> !tab.running() && tab.field("typewriterRunnable") == null, 60000));
        tab.clickText("律师函.docx");
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "律师函.docx");
        assertTrue(AgentTab.waitFor(() -> Sheet.opened(tab).endsWith("律师函.docx"), 10000));
        String text = Sheet.docxText(out);
        // docxText ends each paragraph with '\n', so "\n被告：" matches any paragraph after the first
        // that starts with the label; its absence shows the removed point's line is gone.
        assertTrue(text, text.contains("原告：张三（身份已核对）") && text.contains("借款金额：5万元") && !text.contains("\n被告："));
    }

    /**
     * Depth-first search in child index order; returns the first EditText whose entire text equals
     * the given text, or null.
     */
    static View withText(View v, String text) {
        if (v instanceof EditText && text.equals(((EditText) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
