package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.TestHooks;

/**
 * The agent chat tab from the app's start: the welcome cards, sending with automatic routing, legal
 * consultation with the cloud and local knowledge, the law search and the citation check, plain
 * chat, the intent chosen by hand, web search, polishing, stopping, a failed round, and the token
 * panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AgentChatTest {
    private static final String LLM = "/v1/chat/completions";
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
        // Runs even when the test failed, so the next test starts with a working LLM.
        TestHooks.llmFail(0);
    }

    @Test
    public void welcomeCardFillsInputAndFiles() throws Exception {
        tab = AgentTab.open(100000);
        // Writes the tab's screen under this name, as Start does for the start screen.
        AppHost.screen(tab.main, "agent_open");
        String shown = tab.chatText();
        // The welcome cards are shown before anything is asked.
        assertTrue(shown, shown.contains("问题分析") && shown.contains("文书写作") && shown.contains("合同审查"));

        tab.clickText("合同审查");
        assertEquals("请帮我审查一下合同", tab.input());
        // This card also attaches a sample contract file to the input.
        assertTrue(tab.files().contains("钢铁原材料买卖合同.docx"));
    }

    @Test
    public void consultationWithLawSearchAndCitationCheck() throws Exception {
        tab = AgentTab.open(100000);
        String shown = tab.ask("朋友借我5万元到期不还，我该怎么办？");
        AppHost.screen(tab.main, "agent_consult");
        // routed by the LLM, then the consultation's own steps
        String llm = TestHooks.received(LLM);
        // Each marker is part of one agent's prompt, so all of them appearing in the LLM traffic
        // shows that the router chose the consultation and that each of its steps ran.
        for (String agent : new String[]{"Intent Router", "Legal Conversation Router", "Legal Query Rewriter",
                "Legal Article Filter", "专为中文法律场景提供法律咨询"}) {
            assertTrue(agent, llm.contains(agent));
        }
        assertTrue(TestHooks.received("/laws4search").contains("query"));
        // the citation check read the cited law's file
        assertTrue(TestHooks.received("/legal_doc/中华人民共和国民法典.json").contains("bucket-storage.example"));
        assertTrue(shown, shown.contains("《中华人民共和国民法典》第六百六十七条") && shown.contains("相关法律条文"));
        // the local knowledge of the category that the router chose (assets knowledge/consult/民间借贷)
        assertTrue(shown, shown.contains("专业知识参考：[1] 借款到期不还的处理"));
    }

    /**
     * Starts the app with an empty local knowledge list, so any knowledge in the answer can only
     * have come from the cloud.
     */
    @Test
    @Config(application = NoKnowledgeOnPhone.class)
    public void consultationWithCloudKnowledgeAndACitationMended() {
        tab = AgentTab.open(100000);
        // what the user saved to the cloud from another device; it cites an article that no law has
        AppHost.post("Main/UploadKn", "phone", tab.phone, "kn", "[{\"knowledge_title\":\"朋友借钱到期不还怎么办\","
                + "\"knowledge_content\":\"依据《中华人民共和国民法典》第九千九百条，出借人可以要求借款人承担律师费。\"}]");
        String shown = tab.ask("朋友借钱到期不还怎么办？");
        assertTrue(TestHooks.received("Main/DownloadKn").contains(tab.phone));
        // The uploaded entry comes back downloaded, with its citation of a nonexistent article
        // replaced by a general reference to the law.
        assertTrue(shown, shown.contains("您的知识库参考：[1] 朋友借钱到期不还怎么办：依据相关法律规定，出借人可以要求借款人承担律师费。"));
        assertFalse(shown, shown.contains("第九千九百条"));
    }

    /** A phone whose knowledge list is empty when the app starts (its user removed the two entries it comes with). */
    public static class NoKnowledgeOnPhone extends ReApp {
        @Override
        public void onCreate() {
            try {
                java.nio.file.Files.write(new java.io.File(getFilesDir(), com.selvenex.crosscursor.Constant.knowledge_file_name).toPath(),
                        "[]".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void plainChatAndIntentChosenByHand() throws Exception {
        tab = AgentTab.open(100000);
        String shown = tab.ask("你好");
        assertTrue(shown, shown.contains("您好！我是专为中文法律场景打造的法律智能助手"));
        assertTrue(TestHooks.received(LLM).contains("当前处于【普通对话】模式"));

        // by hand: 对话, for a question the router would send to the consultation
        tab.click(R.id.agent_intent_bt);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 5 is the one whose choice turns the button's label into 对话.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(5));
        assertEquals("对话 ▾", ((TextView) tab.view(R.id.agent_intent_bt)).getText().toString());
        // Router calls counted before the question; an equal count afterwards shows the manual
        // intent skipped routing.
        int routed = count(TestHooks.received(LLM), "Intent Router");
        shown = tab.ask("借款合同纠纷怎么处理");
        // The chat reply echoes the question and mentions one earlier round, the greeting asked
        // above.
        assertTrue(shown, shown.contains("收到：「借款合同纠纷怎么处理」") && shown.contains("此前的 1 轮对话"));
        assertEquals(routed, count(TestHooks.received(LLM), "Intent Router"));

        // back to automatic: a task that this version does not do is named so
        tab.click(R.id.agent_intent_bt);
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 0 brings back automatic routing.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        shown = tab.ask("明天下午三点提醒我开庭");
        assertTrue(shown, shown.contains("功能暂未在当前版本开放"));
    }

    @Test
    public void webSearchOnAndOff() throws Exception {
        tab = AgentTab.open(100000);
        tab.click(R.id.agent_web_toggle_bt);
        assertEquals("联网检索：已开", ((TextView) tab.view(R.id.agent_web_toggle_bt)).getText().toString());
        String shown = tab.ask("衡阳市是哪个省的，那里的房屋租赁纠纷去哪起诉");
        // With search on, the question went out through the search endpoint and its result appears
        // in the answer.
        assertTrue(TestHooks.received("/search").contains("cn.bing.com"));
        assertTrue(shown, shown.contains("联网检索结果：衡阳市，湖南省辖地级市"));

        tab.click(R.id.agent_web_toggle_bt);
        assertEquals("联网检索：已关", ((TextView) tab.view(R.id.agent_web_toggle_bt)).getText().toString());
        // The search count taken before asking must stay the same once search is off.
        int searches = count(TestHooks.received("/search"), "cn.bing.com");
        tab.ask("房屋租赁合同到期房东不退押金怎么办");
        assertEquals(searches, count(TestHooks.received("/search"), "cn.bing.com"));
    }

    @Test
    public void polishAndUndo() throws Exception {
        tab = AgentTab.open(100000);
        tab.type("朋友欠钱不还咋办");
        tab.click(R.id.agent_polish_bt);
        // Polishing is asynchronous, so the test waits until the input text changes.
        assertTrue(AgentTab.waitFor(() -> !tab.input().equals("朋友欠钱不还咋办"), 10000));
        assertEquals("朋友借款到期未归还应当如何处理？", tab.input());
        AppHost.screen(tab.main, "agent_polished");
        // A second press while the text is still polished brings back the original text.
        tab.click(R.id.agent_polish_bt);
        assertEquals("朋友欠钱不还咋办", tab.input());

        // nothing to polish; the polish failing
        tab.type(" ");
        tab.click(R.id.agent_polish_bt);
        assertEquals("请先输入内容再润色", AppHost.lastToast());
        TestHooks.llmFail(1);
        tab.type("朋友欠钱不还咋办");
        tab.click(R.id.agent_polish_bt);
        assertTrue(AgentTab.waitFor(() -> AppHost.lastToast().startsWith("润色失败"), 10000));
        // When polishing fails, the input keeps the user's text.
        assertEquals("朋友欠钱不还咋办", tab.input());
    }

    @Test
    public void stopRunningTask() throws Exception {
        tab = AgentTab.open(100000);
        // Delays LLM replies by 1500 ms so that the task is still running when the send button is
        // pressed again, which stops it.
        TestHooks.llmDelay(1500);
        tab.type("公司拖欠工资三个月怎么办");
        tab.click(R.id.agent_send_bt);
        assertTrue(tab.running());
        AppHost.screen(tab.main, "agent_running");
        tab.click(R.id.agent_send_bt);
        assertTrue(AgentTab.waitFor(() -> !tab.running(), 20000));
        assertEquals("已停止当前任务", AppHost.lastToast());
        // The delay is cleared before the next round, or that round would wait as well.
        TestHooks.llmDelay(0);
        assertTrue(tab.ask("你好").contains("您好！"));
    }

    @Test
    public void failedRoundShowsErrorAndSendsAgain() {
        tab = AgentTab.open(100000);
        TestHooks.llmFail(1);
        tab.type("你好");
        tab.click(R.id.agent_send_bt);
        assertTrue(AgentTab.waitFor(() -> !tab.running(), 20000));
        assertTrue(AppHost.lastToast(), AppHost.lastToast().startsWith("处理失败：") && AppHost.lastToast().contains("500"));
        assertTrue(tab.ask("你好").contains("您好！"));
    }

    @Test
    public void tokenPanelAndUsageBars() {
        tab = AgentTab.open(100000);
        // The total on the panel is the amount given to AgentTab.open.
        assertEquals("● 总量：" + com.selvenex.crosscursor.Helper.TextHelper.formatStorageStr(100000),
                ((TextView) tab.view(R.id.agent_token_a_tv)).getText().toString());
        tab.type("x".repeat(2500));
        // 2500 characters show as 25%, a quarter of the input's limit.
        assertEquals("25%", ((TextView) tab.view(R.id.agent_input_usage_tv)).getText().toString());
        tab.ask("你好");
        // the round's tokens were saved and reported: the account's balance on the server went down
        assertTrue(AppHost.waitFor(() -> com.alibaba.fastjson.JSON.parseObject(TestHooks.user(tab.phone)).getLongValue("tokens") < 100000
                && ReApp.ok.dispatcher().runningCallsCount() == 0, 10000));
        AppHost.idle();

        // spent: sending is blocked, and the panel shows it
        ReApp.current_launch_tokens_consume = (int) ReApp.LUInfo.getTokens();
        // Each LLM request body names a model once, so this counts the requests made so far.
        int asked = count(TestHooks.received(LLM), "\"model\"");
        tab.type("你好");
        tab.click(R.id.agent_send_bt);
        assertEquals("Token 余额已耗尽，请充值后再发起请求", AppHost.lastToast());
        // The consumed figure now shows the full 100000.
        assertEquals("● 消耗：" + com.selvenex.crosscursor.Helper.TextHelper.formatStorageStr(100000),
                ((TextView) tab.view(R.id.agent_token_b_tv)).getText().toString());
        // An unchanged count shows the blocked send reached no LLM.
        assertEquals(asked, count(TestHooks.received(LLM), "\"model\""));
    }

    /**
     * Counts occurrences including overlapping ones, since the search resumes one character after
     * each match: count("aaa", "aa") returns 2.
     */
    static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
        return n;
    }
}
