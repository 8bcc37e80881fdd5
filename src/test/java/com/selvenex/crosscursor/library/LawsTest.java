/*
 * Robolectric tests for the law library. They cover the title list with pull-to-load paging, the
 * title search with its history chips, the article viewer's jump box, the per-article copy,
 * add-as-knowledge and send-to-PC actions, and the semantic search with its topk bounds. The
 * static helpers list, row and rowText wait for a RecyclerView to reach an exact item count,
 * scroll a position into layout and read a TextView from that row; CasesTest reuses row and
 * rowText. Each test opens a fresh Toolbox and checks both what the screen shows and what the
 * server recorded.
 */
package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Law.LawDetails;
import com.selvenex.crosscursor.Activity.Law.LawSearchActivity;
import com.selvenex.crosscursor.Activity.Law.ShowLaw;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Laws: titles with paging, title search with history, the article viewer, its row actions, semantic search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LawsTest {

    /**
     * First title in the list and the prefix of every article label in its 1260-row article list.
     */
    static final String CIVIL_CODE = "中华人民共和国民法典";

    /**
     * Waits until an adapter is set and holds exactly count items, then idles so rows are laid
     * out. Exact equality keeps a list that still shows an earlier count waiting, and a timeout
     * fails with "list shows n".
     */
    static RecyclerView list(Activity a, int id, int count) {
        RecyclerView rv = a.findViewById(id);
        assertTrue("list shows " + count, AppHost.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count, 10000));
        AppHost.idle();
        return rv;
    }

    /** The row at position, laid out (scrolled to first). */
    static View row(RecyclerView rv, int position) {
        // RecyclerView only has views for laid-out rows, and findViewByPosition returns null for
        // positions off screen, so the row is scrolled in and the looper idled first.
        rv.scrollToPosition(position);
        AppHost.idle();
        View v = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " on screen", v);
        return v;
    }

    /**
     * Throws ClassCastException if id is not a TextView in that row.
     */
    static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    @Test
    public void titlesPageByPageAndOpenALaw() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        // The first page holds 2 titles.
        RecyclerView rv = list(law, R.id.law_lsv, 2);
        assertEquals(CIVIL_CODE, rowText(rv, 0, R.id.law_title_tv));

        // Pulling the refresh layout by -600 asks for the next page; the list then has to reach 3
        // rows.
        AppHost.pull(law.findViewById(R.id.law_refreshlayout), -600);
        list(law, R.id.law_lsv, 3);
        JSONArray more = Toolbox.received("Main/ShowhLawTitleMore");
        // start_at of the latest paging request is "2": the offset equals the 2 rows already
        // shown, so the third title comes from the next page.
        assertEquals("2", more.getJSONObject(more.size() - 1).getString("start_at"));
        assertEquals("中华人民共和国消费者权益保护法", rowText(rv, 2, R.id.law_title_tv));
        AppHost.screen(law, "laws_titles");

        AppHost.click(row(rv, 2).findViewById(R.id.law_title_lay));
        LawDetails details = (LawDetails) AppHost.next(law);
        // This law has 63 article rows, and the jump box hint gives the same range, "1~63".
        RecyclerView articles = list(details, R.id.law_details_lsv, 63);
        assertEquals("《中华人民共和国消费者权益保护法》第一条", rowText(articles, 0, R.id.law_details_num_tv));
        assertEquals("1~63", ((EditText) details.findViewById(R.id.into_ed)).getHint().toString());
    }

    @Test
    public void titleSearchKeepsItsHistory() {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        list(law, R.id.law_lsv, 2);
        EditText search = law.findViewById(R.id.law_search_ed);

        search.setText("劳动合同");
        // Advancing the main looper clock by 400 ms lets work that was posted with a delay after
        // typing run before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rv = list(law, R.id.law_lsv, 1);
        assertEquals("中华人民共和国劳动合同法", rowText(rv, 0, R.id.law_title_tv));
        JSONObject sent = Toolbox.received("Main/SearchLawTitle", "keywords", "劳动合同").getJSONObject(0);
        // getString returns the field as text, so the flag is compared as "true".
        assertEquals("true", sent.getString("isJson"));

        search.setText("无此法规");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // No match: 0 rows and the no-file tip shown.
        list(law, R.id.law_lsv, 0);
        TextView tip = law.findViewById(R.id.no_file_tip_tv);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("未检索到相关文书", tip.getText().toString());

        // an emptied box brings the titles back
        search.setText("");
        list(law, R.id.law_lsv, 2);
        assertEquals(View.GONE, tip.getVisibility());

        // the search with results is a chip of the screen the next time; the chip searches again
        ShowLaw again = (ShowLaw) tb.tool(R.id.law_bt);
        // Only the search that gave rows became a chip: "劳动合同" is kept, while "无此法规" with 0 rows
        // and the empty box are not, so there is one child.
        LinearLayout chips = again.findViewById(R.id.history_container);
        assertEquals(1, chips.getChildCount());
        AppHost.click(chips.getChildAt(0));
        assertEquals("劳动合同", ((EditText) again.findViewById(R.id.law_search_ed)).getText().toString());
        // The chip fills the box, and the same 400 ms advance lets its search run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        list(again, R.id.law_lsv, 1);
    }

    @Test
    public void articleViewerJumpsToTheArticle() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        RecyclerView titles = list(law, R.id.law_lsv, 2);
        AppHost.click(row(titles, 0).findViewById(R.id.law_title_lay));
        LawDetails details = (LawDetails) AppHost.next(law);
        // Opening the first title asks for doc_id "1" and gives 1260 article rows.
        RecyclerView rv = list(details, R.id.law_details_lsv, 1260);
        assertTrue(Toolbox.received("Main/GetLawDetails", "doc_id", "1").size() > 0);

        ((EditText) details.findViewById(R.id.into_ed)).setText("577");
        // Article 577 sits at position 576, since positions start at 0 and article n is row n - 1.
        AppHost.click(details, R.id.jump_bt);
        // A non-null view shows that the row was scrolled into layout.
        assertNotNull(((LinearLayoutManager) rv.getLayoutManager()).findViewByPosition(576));
        assertEquals("《" + CIVIL_CODE + "》第五百七十七条", ((TextView) rv.getLayoutManager().findViewByPosition(576)
                .findViewById(R.id.law_details_num_tv)).getText().toString());
        AppHost.screen(details, "laws_details");
        // a number too long for the list leaves it where it was
        ((EditText) details.findViewById(R.id.into_ed)).setText("99999999999");
        // Eleven digits exceed both the 1260 rows and the int range; row 576 still holding the
        // same article shows that the list did not move.
        AppHost.click(details, R.id.jump_bt);
        assertEquals("《" + CIVIL_CODE + "》第五百七十七条", ((TextView) rv.getLayoutManager().findViewByPosition(576)
                .findViewById(R.id.law_details_num_tv)).getText().toString());
    }

    @Test
    public void articleRowCopiesAddsKnowledgeOnceAndNeedsThePc() {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        AppHost.click(row(list(law, R.id.law_lsv, 2), 1).findViewById(R.id.law_title_lay));
        LawDetails details = (LawDetails) AppHost.next(law);
        // This law has 98 rows, and row 9 is its tenth article.
        RecyclerView rv = list(details, R.id.law_details_lsv, 98);
        View art = row(rv, 9); // 劳动合同法第十条
        String num = "《中华人民共和国劳动合同法》第十条";
        assertEquals(num, ((TextView) art.findViewById(R.id.law_details_num_tv)).getText().toString());

        AppHost.click(art.findViewById(R.id.copy_bt));
        String copied = ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("建立劳动关系，应当订立书面劳动合同"));

        int before = ReApp.knowledgeInfos.size();
        // The same article is added twice, and both adds toast success.
        for (int i = 0; i < 2; i++) {
            AppHost.click(row(rv, 9).findViewById(R.id.add_as_kb_bt));
            AppHost.press(AppHost.dialog(), "确认", false);
            assertEquals("添加成功", AppHost.lastToast());
        }
        // Only one new entry, so the second add of the same article does not create a duplicate.
        assertEquals(before + 1, ReApp.knowledgeInfos.size());
        KnowledgeInfo kn = ReApp.knowledgeInfos.get(ReApp.knowledgeInfos.size() - 1);
        assertEquals(num, kn.getKnowledge_title());
        assertEquals(copied, kn.getKnowledge_content());
        // The article label also goes into ReApp.hotwords.
        assertTrue(ReApp.hotwords.contains(num));

        // no PC signed in to the IM link
        AppHost.click(row(rv, 9).findViewById(R.id.send2pc_bt));
        assertEquals("PC端离线", AppHost.lastToast());
        // with the PC signed in, it gets the article: its number and text
        tb.pcSignsIn();
        AppHost.click(row(rv, 9).findViewById(R.id.send2pc_bt));
        assertTrue(AppHost.waitFor(() -> tb.pcGot().contains(num + "：" + copied), 10000));
        assertEquals("已将文字发送至PC", AppHost.lastToast());
        // Signs the PC out again at the end of the test.
        tb.pcSignsOut();
    }

    @Test
    public void semanticSearchOpensTheArticleHighlighted() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        list(law, R.id.law_lsv, 2);
        AppHost.click(((BaseActivity) law).tool_bar_lay.getChildAt(0)); // the toolbar's search icon
        LawSearchActivity search = (LawSearchActivity) AppHost.next(law);

        ((EditText) search.findViewById(R.id.search_ed)).setText("借款 利息");
        ((EditText) search.findViewById(R.id.topk_ed)).setText("3");
        AppHost.click(search, R.id.search_bt);
        RecyclerView rv = search.findViewById(R.id.file_listview);
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() > 0, 10000));
        JSONObject sent = Toolbox.received("/laws4search", "query", "借款 利息").getJSONObject(0);
        // The typed 3 is sent as topk_final "3", and the next line checks that no more than 3 rows
        // come back.
        assertEquals("3", sent.getString("topk_final"));
        assertTrue(rv.getAdapter().getItemCount() <= 3);
        String num = rowText(rv, 0, R.id.law_details_num_tv);
        AppHost.screen(search, "laws_search");

        AppHost.click(row(rv, 0));
        LawDetails details = (LawDetails) AppHost.next(search);
        // The row position in the viewer is this article number minus 1.
        int article = com.selvenex.crosscursor.Encapsulation.Encapsulation.extractArticleNumber(num);
        // Which law the top hit belongs to decides the expected row count: 1260 for the civil
        // code, 98 for the labor law, otherwise 63.
        RecyclerView articles = list(details, R.id.law_details_lsv, num.contains("民法典") ? 1260 : num.contains("劳动") ? 98 : 63);
        // the screen has scrolled to the article, and it stands out
        View shown = articles.getLayoutManager().findViewByPosition(article - 1);
        assertNotNull(shown);
        // getCreatedFromResId on the background's shadow gives the resource the drawable came
        // from, so this confirms the highlight background.
        assertEquals(R.drawable.bg_law_article_highlight, shadowOf(shown.findViewById(R.id.law_details_card_lay).getBackground()).getCreatedFromResId());
        assertEquals(num, rowText(articles, article - 1, R.id.law_details_num_tv));
    }

    @Test
    public void semanticSearchKeepsTopkWithin1To100() {
        Toolbox tb = Toolbox.open(false, 0);
        ShowLaw law = (ShowLaw) tb.tool(R.id.law_bt);
        AppHost.click(((BaseActivity) law).tool_bar_lay.getChildAt(0));
        LawSearchActivity search = (LawSearchActivity) AppHost.next(law);
        ((EditText) search.findViewById(R.id.search_ed)).setText("违约责任");
        // Pairs of typed topk and expected sent value: 500 is held to 100, 0 is raised to 1, and
        // an empty box sends 10.
        String[][] cases = {{"500", "100"}, {"0", "1"}, {"", "10"}};
        for (int i = 0; i < cases.length; i++) {
            ((EditText) search.findViewById(R.id.topk_ed)).setText(cases[i][0]);
            AppHost.click(search, R.id.search_bt);
            // n copies i because the lambda needs an effectively final value; the i-th search has
            // arrived once n requests with this query are recorded.
            int n = i + 1;
            assertTrue(AppHost.waitFor(() -> Toolbox.received("/laws4search", "query", "违约责任").size() == n, 10000));
            JSONObject sent = Toolbox.received("/laws4search", "query", "违约责任").getJSONObject(i);
            // The same bounded value is sent as both topk_global and topk_final.
            assertEquals(cases[i][1], sent.getString("topk_global"));
            assertEquals(cases[i][1], sent.getString("topk_final"));
        }
    }
}
