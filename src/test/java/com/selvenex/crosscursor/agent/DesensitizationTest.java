package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Fragment.Agent.Panel.DesensitizationPanel;
import com.selvenex.crosscursor.Helper.AgentPanelResultCache;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.TestHooks;

/** File desensitization from the chat: detect by category (a custom one too), toggle an instance, export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DesensitizationTest {
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void detectToggleExportTxtAndReopenFromCache() throws Exception {
        tab = AgentTab.open(100000);
        File dir = new File(ReApp.c.getCacheDir(), "desens");
        dir.mkdirs();
        File txt = new File(dir, "借款纠纷材料.txt");
        // The defendant's number appears twice, so one entity has two instances; the test later
        // unticks the second.
        Files.write(txt.toPath(), ("原告：张三，电话13812345678，身份证号110101199003071234。\n"
                + "被告：李四，电话13987654321。\n案号：（2024）沪0101民初1234号\n"
                + "原告多次拨打13987654321催款未果。\n").getBytes(StandardCharsets.UTF_8));
        Sheet.attach(tab, txt);
        tab.ask("请帮我把这个文件脱敏");
        assertTrue(TestHooks.received("/v1/chat/completions").contains("识别出需要进行脱敏处理的Word文档"));

        tab.clickText("文件脱敏面板");
        Sheet panel = Sheet.showing("开始脱敏");
        // a category of the user's own
        EditText name = (EditText) hinted(panel.dialog.getWindow().getDecorView(), "自定义类别名称");
        name.setText("案号");
        panel.click("添加");
        panel.click("开始脱敏");
        panel.await("识别完成，共 6 个敏感实体");
        AppHost.screen(tab.main, "agent_desensitization");
        // The added category reaches the extraction prompt as its own "- 案号" line.
        assertTrue(TestHooks.received("/v1/chat/completions").contains("- 案号"));

        // the second call of 13987654321 stays
        View row = (View) AppHost.byText(panel.dialog.getWindow().getDecorView(), "13987654321", true).getParent();
        AppHost.byText(row, "▸", true).performClick();
        AppHost.idle();
        panel.click("#2");
        panel.click("导出脱敏文件");
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "脱敏后_借款纠纷材料.txt");
        // Every ticked instance becomes one █ whatever its length, while the unticked call keeps
        // its digits and the line breaks stay.
        assertEquals("原告：█，电话█，身份证号█。\n被告：█，电话█。\n案号：█\n原告多次拨打13987654321催款未果。\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        panel.dialog.dismiss();
        AppHost.idle();
        tab.clickText("文件脱敏面板");
        Sheet.showing("已恢复上次脱敏结果");
    }

    @Test
    public void categoryRulesAFailedRunAndTheCacheOfTheFile() throws Exception {
        tab = AgentTab.open(100000);
        File dir = new File(ReApp.c.getCacheDir(), "desens-rules");
        dir.mkdirs();
        File txt = new File(dir, "通讯录.txt");
        Files.write(txt.toPath(), "原告：张三，电话13812345678。\n被告：李四，电话13987654321。\n".getBytes(StandardCharsets.UTF_8));
        Sheet.attach(tab, txt);
        tab.ask("请帮我把这个文件脱敏");
        tab.clickText("文件脱敏面板");
        Sheet panel = Sheet.showing("开始脱敏");
        View root = panel.dialog.getWindow().getDecorView();
        // a custom category needs a name, and one of its own
        panel.click("添加");
        assertEquals("请输入自定义类别名称", AppHost.lastToast());
        ((EditText) hinted(root, "自定义类别名称")).setText("姓名");
        panel.click("添加");
        assertEquals("该类别已存在", AppHost.lastToast());
        // no category ticked
        for (View box; (box = AppHost.byText(root, "✓", true)) != null; ) ((View) box.getParent()).performClick();
        panel.click("开始脱敏");
        assertEquals("请至少勾选一个敏感类别", AppHost.lastToast());

        // 电话号码 alone, and the LLM fails: nothing found, nothing to export
        panel.click("电话号码");
        // The next extraction request gets an empty answer, so the run finds 0 entities.
        TestHooks.llmOn("敏感信息提取专家", 1, "");
        panel.click("开始脱敏");
        panel.await("识别完成，共 0 个敏感实体").await("未发现敏感信息");
        String asked = ContractReviewTest.lastLlm("敏感信息提取专家");
        // Only ticked categories are listed in the prompt.
        assertTrue(asked.contains("- 电话号码: ") && !asked.contains("- 姓名: "));
        panel.click("导出脱敏文件");
        assertEquals("请先勾选需要脱敏的实体", AppHost.lastToast());

        // an empty result is not kept: the file opens at the settings again
        panel.dialog.dismiss();
        AppHost.idle();
        tab.clickText("文件脱敏面板");
        panel = Sheet.showing("开始脱敏");
        panel.click("开始脱敏");
        panel.await("识别完成，共 4 个敏感实体").dialog.dismiss();
        AppHost.idle();

        // after a restart (the panel's memory gone) the result comes from the disk, for this very file only
        assertTrue(AgentTab.waitFor(() -> AgentPanelResultCache.read("desensitization", txt.getAbsolutePath()) != null, 5000));
        java.lang.reflect.Field kept = DesensitizationPanel.class.getDeclaredField("cachedDesensFile");
        kept.setAccessible(true);
        kept.set(null, null);
        tab.clickText("文件脱敏面板");
        Sheet.showing("已恢复上次脱敏结果：通讯录.txt（4 个敏感实体）").dialog.dismiss();
        AppHost.idle();
        // Moving the file's modification time by a minute makes the kept entry no longer match, so
        // the panel loads the file afresh.
        assertTrue(txt.setLastModified(txt.lastModified() + 60000));
        tab.clickText("文件脱敏面板");
        Sheet.showing("已加载：通讯录.txt");
    }

    @Test
    public void aNameThatBeginsAnotherIsMaskedWhole() throws Exception {
        tab = AgentTab.open(100000);
        File dir = new File(ReApp.c.getCacheDir(), "desens-overlap");
        dir.mkdirs();
        File txt = new File(dir, "联系人.txt");
        // 张三 is a prefix of 张三丰; both must come out as a single █ each, not 张三 masked inside 张三丰
        // with 丰 left over.
        Files.write(txt.toPath(), "原告：张三丰。\n联系人：张三，电话13812345678。\n".getBytes(StandardCharsets.UTF_8));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (File f : new File[]{txt, Sheet.docx(dir, "联系人.docx", "原告：张三丰。", "联系人：张三，电话13812345678。")}) {
            // A new chat before each pass, so each run sees only the file attached in that pass.
            tab.click(com.selvenex.crosscursor.R.id.agent_new_chat_bt);
            Sheet.attach(tab, f);
            tab.ask("请帮我把这个文件脱敏");
            tab.clickText("文件脱敏面板");
            Sheet panel = Sheet.showing("开始脱敏");
            panel.click("开始脱敏");
            panel.await("识别完成，共 3 个敏感实体");
            panel.click("导出脱敏文件");
            File out = new File(downloads, "脱敏后_" + f.getName());
            // The .txt is read as UTF-8 and the .docx through Sheet.docxText; both must give the
            // same masked text.
            String masked = f == txt ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : Sheet.docxText(out);
            assertEquals("原告：█。\n联系人：█，电话█。\n", masked);
            panel.dialog.dismiss();
            AppHost.idle();
        }
    }

    @Test
    public void aDeselectedCallStaysInTheDocx() throws Exception {
        tab = AgentTab.open(100000);
        File docx = Sheet.docx(new File(ReApp.c.getCacheDir(), "desens-docx"), "通话记录.docx",
                "原告：张三，电话13812345678。", "被告：李四，电话13987654321。", "原告多次拨打13987654321催款未果。");
        Sheet.attach(tab, docx);
        tab.ask("请帮我把这个文件脱敏");
        tab.clickText("文件脱敏面板");
        Sheet panel = Sheet.showing("开始脱敏");
        panel.click("开始脱敏");
        panel.await("识别完成，共 4 个敏感实体");
        // the second call of 13987654321, in the next paragraph, stays
        View row = (View) AppHost.byText(panel.dialog.getWindow().getDecorView(), "13987654321", true).getParent();
        AppHost.byText(row, "▸", true).performClick();
        AppHost.idle();
        panel.click("#2");
        panel.click("导出脱敏文件");
        assertEquals("原告：█，电话█。\n被告：█，电话█。\n原告多次拨打13987654321催款未果。\n",
                Sheet.docxText(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "脱敏后_通话记录.docx")));
    }

    /**
     * Depth-first search that returns the first EditText whose hint equals the text, or null;
     * String.valueOf turns a missing hint into "null", which then never matches a real hint.
     */
    static View hinted(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = hinted(((ViewGroup) v).getChildAt(i), hint);
                if (f != null) return f;
            }
        }
        return null;
    }
}
