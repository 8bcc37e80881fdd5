package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Activity.PracticalFunctions.DynamicFormActivity;
import com.selvenex.crosscursor.Helper.HistoryUtils;
import com.selvenex.crosscursor.ReApp;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import standin.server.TestHooks;

/** Structured documents: the catalogue and the dynamic form exported to .docx. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {


    /** The catalogue from the server, searched; the chosen document's form filled and exported as a table .docx, then opened. */
    @Test
    public void catalogueFormAndExport() throws Exception {
        // no screen of the app records "ebd" searches (only law searches are recorded): the test puts one
        HistoryUtils.addSearchHistory(org.robolectric.RuntimeEnvironment.getApplication(), "仲裁", "ebd");
        Activity cat = Tools.open(R.id.ebd_doc);
        assertTrue(AppHost.waitFor(() -> ((ListView) cat.findViewById(R.id.ebd_lsv)).getAdapter() != null, 10000));
        assertTrue(TestHooks.received("Main/GetEBDData").length() > 2);
        ListView lv = AppHost.list(cat, R.id.ebd_lsv);
        assertEquals(3, lv.getAdapter().getCount());

        // the recent search fills the box and filters; the shown row opens its own document
        LinearLayout history = cat.findViewById(R.id.history_container);
        assertEquals("仲裁", ((TextView) history.getChildAt(0)).getText().toString());
        AppHost.click(history.getChildAt(0));
        lv = AppHost.list(cat, R.id.ebd_lsv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("劳动人事争议仲裁申请书", AppHost.texts(lv.getChildAt(0)).get(0));
        AppHost.type(cat, R.id.law_search_ed, "没有这种文书");
        assertEquals(View.VISIBLE, cat.findViewById(R.id.no_file_tip_tv).getVisibility());
        AppHost.type(cat, R.id.law_search_ed, "要素式");
        lv = AppHost.list(cat, R.id.ebd_lsv);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent open = shadowOf(cat).getNextStartedActivity();
        assertEquals(DynamicFormActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("民事起诉状（要素式）", open.getStringExtra("name"));

        Activity form = AppHost.start(open);
        View root = form.findViewById(R.id.ebd_content_container);
        List<String> shown = AppHost.texts(root);
        assertTrue(shown.toString(), shown.containsAll(List.of("当事人信息", "原告", "诉讼请求", "事实与理由", "主张利息")));
        List<EditText> edits = AppHost.all(root, EditText.class);
        // 原告 姓名, 身份证号; 被告 (自然人) 姓名; 诉讼请求 summary; 本金; 事实与理由
        edits.get(0).setText("张三");
        edits.get(2).setText("李四");
        // 主张利息 opens its choices; 按 LPR opens its start date and leaves 按合同约定
        CheckBox interest = AppHost.all(root, CheckBox.class).stream().filter(c -> c.getText().toString().equals("主张利息")).findFirst().get();
        List<RadioButton> rbs = AppHost.all(root, RadioButton.class);
        assertTrue(!rbs.get(0).isShown());
        AppHost.click(interest);
        assertTrue(rbs.get(0).isShown() && rbs.get(0).isChecked());
        AppHost.click(rbs.get(1));
        assertTrue(rbs.get(1).isChecked());
        assertTrue(!rbs.get(0).isChecked());
        // "-" under 原告 with no copy added: nothing else goes
        AppHost.clickText(root, "-", false);

        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EBDTable.docx");
        out.delete();
        while (shadowOf(form).getNextStartedActivity() != null) ; // what the screen asked for at its start (permissions)
        AppHost.clickText(root, "生成文书", false);
        assertTrue(AppHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 20000));
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/msword", view.getType());
        String text;
        try (XWPFDocument d = new XWPFDocument(new FileInputStream(out)); XWPFWordExtractor x = new XWPFWordExtractor(d)) {
            text = x.getText();
        }
        assertTrue(text, text.contains("民事起诉状") && text.contains("张三") && text.contains("李四"));
        assertTrue(text, text.contains("按 LPR"));

        // the traditional form: the model writes it from the filled items, titled and in sections
        assertTrue(AppHost.waitFor(com.selvenex.crosscursor.Helper.LlmConfigHolder::hasConfig, 10000));
        AppHost.clickText(root, "生成传统式文书", false);
        assertTrue(AppHost.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null, 20000));
        String opened = shadowOf(form).getNextStartedActivity().getData().getPath();
        File[] trad = out.getParentFile().listFiles((dir, n) -> n.startsWith("民事起诉状（要素式）_传统式_AI生成_"));
        assertEquals(1, trad.length);
        assertTrue(opened, opened.endsWith("/" + trad[0].getName()));
        try (XWPFDocument d = new XWPFDocument(new FileInputStream(trad[0])); XWPFWordExtractor x = new XWPFWordExtractor(d)) {
            text = x.getText();
        }
        assertTrue(text, text.startsWith("民事起诉状\n") && text.contains("诉讼请求") && text.contains("姓名：张三"));
        String asked = TestHooks.received("chat/completions");
        assertTrue(asked, asked.contains("【当事人信息】") && asked.contains("按 LPR"));
    }
}
