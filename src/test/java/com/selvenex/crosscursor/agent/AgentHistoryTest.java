package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.server.TestHooks;

/**
 * The tab's sessions: each turn saved to the server, the history drawer (list, search, paging),
 * opening a past session (one gone meanwhile), deleting one, a new chat, and a long history
 * compressed before it goes to the LLM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AgentHistoryTest {
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void turnsSavedThenListedOpenedAndDeleted() throws Exception {
        tab = AgentTab.open(100000);
        tab.ask("你好");
        // the turn went to the server
        JSONArray saved = JSON.parseArray(TestHooks.received("Main/insertRequest"));
        JSONObject turn = saved.getJSONObject(saved.size() - 1);
        assertEquals(tab.phone, turn.getString("s_id"));
        assertEquals("你好", turn.getString("ask"));
        assertTrue(turn.getString("answer").startsWith("您好！"));
        assertEquals("2", turn.getString("client_no"));
        String sessionId = turn.getString("session_id");

        // new chat: the welcome cards again
        tab.click(R.id.agent_new_chat_bt);
        assertTrue(tab.chatText().contains("问题分析"));

        // the drawer lists the session; the search filters it
        tab.openHistory("你好");
        assertTrue(history(), history().contains("最近"));
        AppHost.screen(tab.main, "agent_history");
        ((TextView) tab.view(R.id.agent_history_search_et)).setText("租赁");
        AppHost.idle();
        assertTrue(history().contains("未找到匹配的对话"));
        ((TextView) tab.view(R.id.agent_history_search_et)).setText("");
        AppHost.idle();

        // open it: its turn is shown again, and a new turn goes to the same session
        tab.clickText("你好");
        assertTrue(AgentTab.waitFor(() -> tab.chatText().contains("您好！"), 10000));
        assertFalse(tab.chatText().contains("问题分析"));
        tab.ask("谢谢");
        saved = JSON.parseArray(TestHooks.received("Main/insertRequest"));
        assertEquals(sessionId, saved.getJSONObject(saved.size() - 1).getString("session_id"));

        // delete it
        tab.openHistory("你好");
        RecyclerView rv = tab.view(R.id.agent_history_rcv);
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.agent_history_del_bt).performClick();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.byText(dialog.getWindow().getDecorView(), "确认", true).performClick();
        assertTrue(AgentTab.waitFor(() -> history().contains("暂无历史记录"), 10000));
        assertTrue(TestHooks.received("Main/deleteSession").contains(sessionId));
        assertFalse(AppHost.post("Main/getSessionList", "s_id", tab.phone, "page", "1", "pageSize", "20").contains(sessionId));
    }

    @Test
    public void drawerLoadsTheNextPage() {
        tab = AgentTab.open(100000);
        for (int i = 1; i <= 25; i++) {
            // sessions that the user's other clients saved (client_no 0: web)
            AppHost.post("Main/insertRequest", "session_id", tab.phone + "s" + i, "s_id", tab.phone,
                    "ask", "第" + i + "个问题", "answer", "回答" + i, "client_no", "0");
        }
        tab.openHistory("第25个问题");
        RecyclerView rv = tab.view(R.id.agent_history_rcv);
        assertTrue(AgentTab.waitFor(() -> rv.getAdapter().getItemCount() == 21, 10000));
        rv.scrollToPosition(20);
        assertTrue(AgentTab.waitFor(() -> rv.getAdapter().getItemCount() == 26, 10000));
        assertTrue(TestHooks.received("Main/getSessionList").contains("\"page\":\"2\""));

        // a session that another client deleted after the list came
        AppHost.post("Main/deleteSession", "session_id", tab.phone + "s25");
        rv.scrollToPosition(0);
        tab.clickText("第25个问题");
        assertTrue(AgentTab.waitFor(() -> tab.chatText().contains("未能加载对话历史。"), 10000));
    }

    /**
     * Opens a saved session of the given number of long turns (about 8,400 characters each), asks
     * in it, and returns what the LLM received.
     */
    private String askAfterLongTurns(int turns) {
        tab = AgentTab.open(1000000);
        String id = tab.phone + "long";
        for (int i = 1; i <= turns; i++) {
            AppHost.post("Main/insertRequest", "session_id", id, "s_id", tab.phone,
                    "ask", "第" + i + "轮问题", "answer", "长回答" + i + "。" + "借款事实经过。".repeat(1200), "client_no", "2");
        }
        tab.openHistory("第1轮问题");
        tab.clickText("第1轮问题");
        assertTrue(AgentTab.waitFor(() -> tab.chatText().contains("长回答" + turns), 10000));
        tab.ask("你好");
        return TestHooks.received("/v1/chat/completions");
    }

    private static String lastBody(String received) {
        JSONArray rs = JSON.parseArray(received);
        return rs.getJSONObject(rs.size() - 1).getString("_body");
    }

    @Test
    public void longHistoryIsCompressed() {
        String llm = askAfterLongTurns(3);
        assertTrue(llm.contains("Chat History Compressor"));
        // the chat got the compressed turns as its memory
        String last = lastBody(llm);
        assertTrue(last, last.contains("第3轮问题") && last.length() < 20000);
    }

    @Test
    public void historyOverTheCompressorsInputKeepsTheNewestTurns() {
        // over 100000 characters: the oldest turns are the ones left out, the newest reach the chat
        String last = lastBody(askAfterLongTurns(13));
        assertTrue(last, last.contains("第13轮问题") && !last.contains("第1轮问题"));
    }

    private String history() {
        return AppHost.shownText(tab.view(R.id.agent_history_rcv));
    }
}
