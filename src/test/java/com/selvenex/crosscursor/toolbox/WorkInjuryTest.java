package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

import standin.server.TestHooks;

/** The work-injury claim: the form, its validators, the two LLM answers, the sums, the filled template. */
@RunWith(RobolectricTestRunner.class)
public class WorkInjuryTest {


    /** The field's text box, found by its label. */
    private static TextView field(Activity a, String label) {
        View l = AppHost.byText(a.findViewById(R.id.scrollView), label, false);
        return ((View) l.getParent()).findViewById(R.id.edit_text);
    }

    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        AppHost.press(d, "确认", false);
    }

    @Test
    public void claimIsWrittenIntoTheTemplate() throws Exception {
        Activity a = Tools.open(R.id.workinjure_bt);
        assertTrue(AppHost.waitFor(LlmConfigHolder::hasConfig, 10000));
        View generate = AppHost.byText(a.findViewById(R.id.scrollView), "生成文书", false);

        // a field that fails its validator stops it with the validator's message
        field(a, "本人工资").setText("一万");
        AppHost.click(generate);
        assertEquals("工资必须是数字", AppHost.lastToast());
        field(a, "本人工资").setText("-5");
        AppHost.click(generate);
        assertEquals("工资不能为负数", AppHost.lastToast());
        field(a, "本人工资").setText("8000");
        field(a, "申请人姓名").setText("赵六");
        field(a, "被申请人地址").setText("四川省成都市金牛区示例路8号");

        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "赵六劳动争议仲裁申请书.docx");
        out.delete();
        while (shadowOf(a).getNextStartedActivity() != null) ; // what the screen asked for at its start
        // the model fails to answer both questions: the user is told, the spinner goes, nothing is written
        int asked = JSON.parseArray(TestHooks.received("chat/completions")).size();
        TestHooks.llmFail(2);
        AppHost.click(generate);
        confirm();
        assertTrue(AppHost.waitFor(() -> JSON.parseArray(TestHooks.received("chat/completions")).size() == asked + 2
                && "异常 ErrCode:WIA1".equals(AppHost.lastToast()) && a.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 20000));
        assertFalse(out.exists());
        long consumed = ReApp.current_launch_tokens_consume;
        AppHost.click(generate);
        confirm();
        assertTrue(AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(String.valueOf(view.getData()), String.valueOf(view.getData()).endsWith(".docx"));
        assertTrue(ReApp.current_launch_tokens_consume >= consumed + 2000);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());

        String text;
        try (XWPFDocument d = new XWPFDocument(new FileInputStream(out)); XWPFWordExtractor x = new XWPFWordExtractor(d)) {
            text = x.getText();
        }
        assertFalse(text, text.contains("{"));
        assertTrue(text, text.contains("申请人：赵六，男，汉族，"));
        assertTrue(text, text.contains("此致\n成都市金牛区劳动争议仲裁委员会"));
        assertTrue(text, text.contains("请求裁决确认申请人与被申请人劳动关系解除"));
        // grade 9: nine months of the applicant's own wage
        assertTrue(text, text.contains("一次性伤残补助金：8000.0(元/月)×9(月) = 72000.0(元)"));
        assertTrue(text, text.contains("(月)×100.0% = ")); // the employment subsidy's factor, in per cent
        // the polished summary: the description on one line
        assertTrue(text, text.contains("申请人通过应聘自2022年3月至申请人受伤时即2023年4月11日"));
    }
}
