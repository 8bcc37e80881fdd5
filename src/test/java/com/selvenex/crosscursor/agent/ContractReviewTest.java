package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.TestHooks;

/** Contract review from the chat: the router picks the .docx, the panel reviews, polishes, exports, caches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ContractReviewTest {
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void reviewPolishExportAndReopenFromCache() throws Exception {
        tab = AgentTab.open(100000);
        File contract = Sheet.docx(new File(ReApp.c.getCacheDir(), "review"), "钢材采购合同.docx",
                "买卖合同",
                "甲方（买方）：华东钢铁有限公司",
                "乙方（卖方）：江南物资有限公司",
                "第一条 乙方向甲方供应螺纹钢100吨，单价每吨4000元。",
                "第二条 甲方应于收货后30日内支付全部货款。",
                "第三条 任何一方违约，应向对方支付合同总额50%的违约金。");
        Sheet.attach(tab, contract);
        tab.ask("请帮我审查这份合同，看看有什么风险");
        assertTrue(TestHooks.received("/v1/chat/completions").contains("识别出需要进行合同审查的Word文档"));

        tab.clickText("合同审查面板");
        Sheet panel = Sheet.showing("确认并开始审查");
        // parties from the analysis, the type matched to the knowledge file 买卖合同.txt
        String config = panel.text();
        assertTrue(config, config.contains("华东钢铁有限公司") && config.contains("买卖合同"));
        panel.click("确认并开始审查");
        panel.await("审查完成，发现 2 个风险点");
        AppHost.screen(tab.main, "agent_contract_review");
        String llm = TestHooks.received("/v1/chat/completions");
        assertTrue(llm.contains("违约金应与实际损失相当"));   // the knowledge went into the review prompt
        assertTrue(panel.text(), panel.text().contains("高风险 (1)") && panel.text().contains("中风险 (1)"));

        // the high risk: polish its suggestion, accept it, export
        panel.click("AI润色");
        panel.await("双方另有书面约定的，从其约定");
        panel.click("接受");
        panel.click("导出审查Word");
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "审查后_钢材采购合同.docx");
        String exported = Sheet.docxText(out);
        assertTrue(exported, exported.contains("双方另有书面约定的，从其约定") && exported.contains("第二条 甲方应于收货后30日内"));
        assertTrue(Sheet.opened(tab).contains("审查后_"));

        // reopened: the result comes from the cache, with no new review
        panel.dialog.dismiss();
        AppHost.idle();
        int reviews = AgentChatTest.count(TestHooks.received("/v1/chat/completions"), "专业的合同审查律师");
        tab.clickText("合同审查面板");
        Sheet again = Sheet.showing("已恢复上次审查结果");
        assertTrue(again.text().contains("高风险 (1)"));
        assertEquals(reviews, AgentChatTest.count(TestHooks.received("/v1/chat/completions"), "专业的合同审查律师"));
    }

    @Test
    public void failedChunkLeavesTheOthersAndARetryRecovers() throws Exception {
        tab = AgentTab.open(100000);
        String filler = "双方应本着诚实信用原则履行本条约定。".repeat(90);
        // two chunks of about 3000 characters: the clauses up to 第一条, and 第二条 alone (paragraph id 4)
        File contract = Sheet.docx(new File(ReApp.c.getCacheDir(), "review-chunks"), "设备采购合同.docx",
                "设备采购合同", "甲方（买方）：华东钢铁有限公司", "乙方（卖方）：江南物资有限公司",
                "第一条 甲方应于收货后30日内支付全部货款。" + filler,
                "第二条 乙方逾期交货的，每日按合同总额的5%支付违约金。" + filler);
        Sheet.attach(tab, contract);
        tab.ask("请帮我审查这份合同");
        // the analysis fails: no parties, the reviewer picks them
        TestHooks.llmOn("合同分析专家", 1, "");
        tab.clickText("合同审查面板");
        Sheet panel = Sheet.showing("确认并开始审查");
        assertEquals("合同主体/类型自动分析失败，请在下方手动选择", AppHost.lastToast());
        assertTrue(panel.text(), panel.text().contains("未识别到主体，可在下方手动填写审查立场"));

        // the second chunk answers no JSON three times: the first chunk's risk stays
        String chunk2 = "{\"id\": 4, \"content\"";
        TestHooks.llmOn(chunk2, 3, "抱歉，这一段我无法审查。");
        panel.click("确认并开始审查");
        panel.await("审查完成，发现 1 个风险点");
        assertEquals("第2段审查结果解析失败", AppHost.lastToast());
        assertTrue(panel.text(), panel.text().contains("高风险 (0)") && panel.text().contains("中风险 (1)"));
        assertTrue(lastLlm(chunk2).contains("【重要提醒 - 重新输出】"));

        // reviewed again: one failure, then the retry (with the JSON reminder) is taken
        panel.click("重新审查");
        panel.await("未识别到主体");
        TestHooks.llmOn(chunk2, 1, "");
        panel.click("确认并开始审查");
        panel.await("审查完成，发现 2 个风险点");
        assertTrue(panel.text(), panel.text().contains("高风险 (1)"));
    }

    @Test
    public void onlyADocxIsReviewed() throws Exception {
        tab = AgentTab.open(100000);
        File dir = new File(ReApp.c.getCacheDir(), "review-txt");
        dir.mkdirs();
        File txt = new File(dir, "租赁合同.txt");
        Files.write(txt.toPath(), "甲方：张三\n乙方：李四\n第一条 租金每月3000元，逾期支付按日付违约金。\n".getBytes(StandardCharsets.UTF_8));
        // the user picks 合同审查 himself: no router, and no .docx among the files
        tab.click(R.id.agent_intent_bt);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        Sheet.attach(tab, txt);
        assertTrue(tab.ask("帮我看看这份合同").contains("未能在上传文件中找到可用于审查的合同文档（仅支持.docx）。"));
        assertNull(AppHost.byText(tab.fra.getView(), "合同审查面板", true));

        // the file router names the .txt all the same: the panel refuses it
        Sheet.attach(tab, txt);
        TestHooks.llmOn("识别出需要进行合同审查的Word文档", 1, "CONTRACT_REVIEW:" + txt.getAbsolutePath());
        tab.ask("请审查这份合同");
        tab.clickText("合同审查面板");
        assertEquals("合同审查仅支持 .docx 文件", AppHost.lastToast());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing());
    }

    /** The body (JSON) of the last LLM request whose messages hold the text, or "". */
    static String lastLlm(String text) {
        String part = JSON.toJSONString(text).substring(1, JSON.toJSONString(text).length() - 1);
        JSONArray all = JSON.parseArray(TestHooks.received("/v1/chat/completions"));
        for (int i = all.size() - 1; i >= 0; i--) {
            String body = all.getJSONObject(i).getString("_body");
            if (body != null && body.contains(part)) return body;
        }
        return "";
    }
}
