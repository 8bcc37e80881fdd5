package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import standin.server.TestHooks;

/**
 * What the tab does with files, voice and the links and chips of its answers: attaching a file and
 * an image (their OCR text goes with the question), opening an attachment of a message, hold to
 * talk (and slide up to cancel), a law reference opening the law, a calculator chip opening the
 * calculator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AgentActionsTest {
    /**
     * Set by each test and closed after it; it stays null if a test fails before opening a tab.
     */
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void attachFileAndImageThenOpenAttachment() throws Exception {
        // The argument appears as the token total on the tab's panel, as AgentChatTest's token
        // test shows.
        tab = AgentTab.open(1000000);
        Activity main = tab.main;
        // Both files go into the app's own cache folder, and the image comes from the app's demo
        // asset so that OCR has real text to read.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File note = new File(dir, "案情说明.txt");
        Files.write(note.toPath(), "借款人李四于2023年1月1日借款五万元，至今未还。".getBytes(StandardCharsets.UTF_8));
        File image = new File(dir, "借条.png");
        try (InputStream in = main.getAssets().open("demo/img_demo_jietiao.png")) {
            Files.copy(in, image.toPath());
        }

        // a file: the file chooser's answer
        tab.click(R.id.agent_add_file_bt);
        AppHost.press(AppHost.dialog(), "选择文件", true);
        // The dialog's button started the chooser for a result; its Intent is taken here and
        // answered with the path under wps_file_path.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(chooser.getComponent().getClassName().endsWith("ChooseFileActivity"));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("wps_file_path", note.getPath()));
        // an image: the system picker's answer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        tab.click(R.id.agent_add_file_bt);
        AppHost.press(AppHost.dialog(), "选择图像", true);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // OCR runs in the background, and ocrProcessingPaths empties once every image is read, so
        // the question waits up to 60 s for it.
        assertTrue(AgentTab.waitFor(() -> ((Set<?>) tab.field("ocrProcessingPaths")).isEmpty(), 60000));
        assertTrue(tab.files(), tab.files().contains("案情说明.txt") && tab.files().contains("借条.png"));

        tab.ask("借款人到期不还怎么办？");
        // the files' text went to the LLM with the question
        String llm = TestHooks.received("/v1/chat/completions");
        int at = llm.indexOf("【用户上传了以下文件】");
        // On failure the message shows 600 characters from the file marker; Math.max and Math.min
        // keep the substring in range, so an absent marker (at = -1) starts it at 0. The check
        // needs a phrase from the note and one from the image's OCR text.
        assertTrue(llm.substring(Math.max(0, at), Math.min(llm.length(), at + 600)), llm.contains("至今未还") && llm.contains("今借到张三"));

        // a tap on the question opens its first attachment
        RecyclerView rv = tab.view(R.id.agent_chat_rcv);
        // Scrolling to the top makes the first message's row bound before it is searched.
        rv.scrollToPosition(0);
        AgentTab.waitFor(() -> AppHost.byText(rv, "借款人到期不还怎么办？", true) != null, 5000);
        View question = AppHost.byText(rv, "借款人到期不还怎么办？", true);
        while (question.getParent() != rv) question = (View) question.getParent();
        question.performClick();
        // Runs the posted work so the started activity is recorded before it is read.
        AppHost.idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The Uri's path holds the file name percent-encoded, so the expected ending is encoded
        // the same way.
        assertTrue(opened.getData().toString(), opened.getData().toString().endsWith(Uri.encode("案情说明.txt")));
    }

    @Test
    public void holdToTalkAndSlideUpToCancel() throws Exception {
        tab = AgentTab.open(100000);
        View asr = tab.view(R.id.agent_asr_bt);
        // The voice button only appears once the app has made speech input ready, which may take
        // up to 60 s.
        assertTrue(AgentTab.waitFor(() -> asr.getVisibility() == View.VISIBLE, 60000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Sets the phrase that the next speech input will hear.
        AppHost.speak("朋友借钱不还怎么办", 2.0);
        tab.type("请问：");
        ((android.widget.EditText) tab.view(R.id.agent_input_et)).setSelection(3);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 1500);
        assertEquals(View.VISIBLE, tab.view(R.id.agent_asr_tip_tv).getVisibility());
        // The recognized words reach the input while the button is still held down.
        assertTrue(tab.input(), AgentTab.waitFor(() -> tab.input().equals("请问：朋友借钱不还怎么办"), 15000));
        AppHost.touch(asr, MotionEvent.ACTION_UP, 1500);
        assertEquals(View.GONE, tab.view(R.id.agent_asr_tip_tv).getVisibility());

        // slide up past 100dp: the words heard are dropped
        AppHost.speak("不要这句话", 2.0);
        tab.type("原来的文字");
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 1500);
        AgentTab.waitFor(() -> !tab.input().equals("原来的文字"), 5000);
        // Moves the finger from y 1500 to 100, 1400 px upward, which is well past the cancel
        // distance, and the input goes back to what was typed before holding.
        AppHost.touch(asr, MotionEvent.ACTION_MOVE, 1500 - 400 * 3.5f);
        assertEquals("原来的文字", tab.input());
        AppHost.touch(asr, MotionEvent.ACTION_UP, 1100);
    }

    @Test
    public void lawReferenceOpensTheLaw() {
        tab = AgentTab.open(1000000);
        tab.ask("朋友借我5万元到期不还，我该怎么办？");
        TextView answer = null;
        RecyclerView rv = tab.view(R.id.agent_chat_rcv);
        // Visible rows are walked in order, so the last AI text view found is the newest answer.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.agent_ai_text_tv);
            if (tv != null) answer = tv;
        }
        assertNotNull(answer);
        ClickableSpan link = null;
        Spanned text = (Spanned) answer.getText();
        for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Keeps the clickable span whose text covers article 667 of the cited law.
            if (text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString().contains("第六百六十七条")) link = s;
        }
        assertNotNull(text.toString(), link);
        // Empties the queue of activities started so far, so the next one taken is the link's.
        while (shadowOf(tab.main).getNextStartedActivity() != null) {
            // what the start opened
        }
        link.onClick(answer);
        // A one-element array lets the lambda store the Intent that it finds.
        Intent[] opened = new Intent[1];
        assertTrue(AgentTab.waitFor(() -> (opened[0] = shadowOf(tab.main).getNextStartedActivity()) != null, 10000));
        assertNotNull(opened[0].toString(), opened[0].getComponent());
        assertTrue(opened[0].getComponent().getClassName().endsWith("Activity.Law.LawDetails"));
        // The law opens at document 1 and position 667, the article number that the span names.
        assertEquals(1, opened[0].getIntExtra("doc_id", 0));
        assertEquals(667, opened[0].getIntExtra("pos_idx", 0));
        // The link first looked the law up by title on the server.
        assertTrue(TestHooks.received("Main/SearchLawTitle").contains("中华人民共和国民法典"));
    }

    @Test
    public void calculatorChipOpensTheCalculator() {
        tab = AgentTab.open(1000000);
        String shown = tab.ask("民间借贷：借给朋友5万元，约定年利率6%，逾期不还的借款利息怎么算？");
        // The LLM request offered the calculator-opening tool.
        assertTrue(TestHooks.received("/v1/chat/completions").contains("openCalcWebview"));
        assertTrue(shown, shown.contains("点击打开计算面板"));
        // Clicks the whole answer line that holds the chip label; firstLine falls back to the
        // label itself when no line has it.
        tab.clickText(firstLine(shown, "点击打开计算面板"));
        Intent opened = shadowOf(tab.main).getNextStartedActivity();
        assertTrue(opened.getComponent().getClassName().endsWith("CalculationWebViewActivity"));
        assertEquals("private_lending", opened.getStringExtra("calc_id"));
        // The prefill carries the amount of 5万元 written as 50000.
        assertTrue(opened.getStringExtra("prefill"), opened.getStringExtra("prefill").contains("50000"));
    }

    @Test
    public void calculatorPrefillsTheLoansOwnFigures() {
        tab = AgentTab.open(1000000);
        String shown = tab.ask("民间借贷：按4倍LPR计算，借款日期2023年1月1日，本金50000元，逾期利率24%，利息怎么算？");
        tab.clickText(firstLine(shown, "点击打开计算面板"));
        Intent opened = shadowOf(tab.main).getNextStartedActivity();
        assertEquals("private_lending", opened.getStringExtra("calc_id"));
        // no LPR given: the default; the year is no amount, the overdue rate no rate of the loan term
        JSONObject prefill = JSON.parseObject(opened.getStringExtra("prefill"));
        JSONObject loan = prefill.getJSONArray("loans").getJSONObject(0);
        // 3.45 is the LPR value the prefill carries when the question gives none.
        assertEquals(prefill.toJSONString(), 3.45, prefill.getDoubleValue("lpr_value"), 0);
        assertEquals(prefill.toJSONString(), 50000, loan.getLongValue("amount"));
        assertFalse(prefill.toJSONString(), loan.containsKey("jqnRate"));
    }

    /**
     * Returns the first line of text containing part, or part itself when no line does.
     */
    private static String firstLine(String text, String part) {
        for (String l : text.split("\n")) if (l.contains(part)) return l;
        return part;
    }
}
