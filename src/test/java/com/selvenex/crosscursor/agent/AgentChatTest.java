package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertTrue;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** The agent chat tab: opening it, sending with automatic routing, consultation, plain chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AgentChatTest {
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void openTabShowsWelcomeCards() throws Exception {
        tab = AgentTab.open(100000);
        AppHost.screen(tab.main, "agent_open");
        String shown = tab.chatText();
        assertTrue(shown, shown.contains("问题分析") && shown.contains("文书写作") && shown.contains("合同审查"));
    }

    @Test
    public void consultationAnswersWithLaw() throws Exception {
        tab = AgentTab.open(100000);
        String shown = tab.ask("朋友借我5万元到期不还，我该怎么办？");
        AppHost.screen(tab.main, "agent_consult");
        System.out.println(shown);
        com.alibaba.fastjson.JSONArray rs = com.alibaba.fastjson.JSON.parseArray(TestHooks.received(""));
        for (int i = 0; i < rs.size(); i++) {
            String b = rs.getJSONObject(i).getString("_body");
            System.out.println(rs.getJSONObject(i).getString("_path") + " " + (b == null ? rs.getJSONObject(i) : b.substring(0, Math.min(160, b.length()))));
        }
    }
}
