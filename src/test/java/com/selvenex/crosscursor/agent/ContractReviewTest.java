package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
}
