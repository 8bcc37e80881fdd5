/*
 * Robolectric tests for the similar-case search screen, opened from a Toolbox tool button. Each
 * test types a query, presses search and waits for the RecyclerView adapter to fill. It then
 * checks the rows shown and, through Toolbox.received, the request body the server recorded. The
 * first test goes on from the top result into the case reader: it checks the title, the case info,
 * the body, the long-press copy into ReApp.clipboard and the summary toggle. The second checks
 * that a new search replaces the list and that an empty result shows the hint. Row lookups reuse
 * the LawsTest helpers.
 */
package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Activity.Case.CaseSearchActivity;
import com.selvenex.crosscursor.Activity.Case.ScanKnowledgeActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Cases: similar-case search on port 8001 and the case reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CasesTest {

    @Test
    public void similarCasesAndTheReader() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        // The cast makes the test fail at once if this button opens some other screen.
        CaseSearchActivity search = (CaseSearchActivity) tb.tool(R.id.case_action_query_bt);
        ((EditText) search.findViewById(R.id.search_ed)).setText("朋友借款不还 借条 利息");
        AppHost.click(search, R.id.search_bt);
        RecyclerView rv = search.findViewById(R.id.file_listview);
        // The wait is bounded by the 10000 argument, and assertTrue turns a wait that ran out into
        // a failure rather than a pass.
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() > 0, 10000));
        // Exactly one recorded request with this query_text, so one press sends one request and no
        // duplicate.
        assertEquals(1, Toolbox.received("/query4search", "query_text", "朋友借款不还 借条 利息").size());
        assertEquals("《张某诉李某民间借贷纠纷案》", LawsTest.rowText(rv, 0, R.id.search_case_name_tv));
        assertEquals(View.GONE, search.findViewById(R.id.is_data_empty_tv).getVisibility());
        AppHost.screen(search, "cases_search");

        AppHost.click(LawsTest.row(rv, 0));
        // next returns the activity started from the search screen, and the cast checks that it is
        // the reader.
        ScanKnowledgeActivity reader = (ScanKnowledgeActivity) AppHost.next(search);
        assertEquals("《张某诉李某民间借贷纠纷案》", reader.getSupportActionBar().getTitle().toString());
        assertEquals("（2023）示例民初101号 示例市示例区人民法院 2023年6月12日",
                ((TextView) reader.findViewById(R.id.case_info_tv)).getText().toString());
        String body = ((TextView) reader.findViewById(R.id.aol_txt_content)).getText().toString();
        assertTrue(body, body.contains("本院认为：原告提交的借条"));
        // The body keeps its line breaks: a sentence end is followed by a newline.
        assertTrue(body, body.contains("并出具借条。\n"));
        // a long press on the text offers to copy the whole case
        reader.findViewById(R.id.aol_txt_content).performLongClick();
        // The copy option lives in the application's latest popup window, so it is looked up there
        // rather than in the reader's views.
        AppHost.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copy_tv));
        String copied = ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the bare title, without the 《》 of the action bar, then a
        // newline and the case number, and it contains the body.
        assertTrue(copied, copied.startsWith("张某诉李某民间借贷纠纷案\n（2023）示例民初101号") && copied.contains("本院认为：原告提交的借条"));

        // the summary folds out and back in
        View summary = reader.findViewById(R.id.summary_lay);
        // The summary starts folded.
        assertEquals(View.GONE, summary.getVisibility());
        AppHost.click(reader, R.id.summary_bt);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertTrue(((TextView) reader.findViewById(R.id.aol_txt_summary)).getText().toString().contains("借条与转账记录相互印证"));
        AppHost.screen(reader, "cases_reader");
        AppHost.click(reader, R.id.summary_bt);
        // The result of this wait is not asserted; the next line does the check.
        AppHost.waitFor(() -> summary.getVisibility() == View.GONE, 3000);
        assertEquals(View.GONE, summary.getVisibility());
    }

    @Test
    public void noSimilarCaseShowsTheEmptyHint() {
        Toolbox tb = Toolbox.open(false, 0);
        CaseSearchActivity search = (CaseSearchActivity) tb.tool(R.id.case_action_query_bt);
        ((EditText) search.findViewById(R.id.search_ed)).setText("借条");
        AppHost.click(search, R.id.search_bt);
        RecyclerView rv = search.findViewById(R.id.file_listview);
        // This single-word query gives exactly one row, so the zero count after the next search
        // shows replacement, not appending.
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000));

        // a new search replaces the list; nothing found shows the empty hint
        ((EditText) search.findViewById(R.id.search_ed)).setText("航天器发射");
        AppHost.click(search, R.id.search_bt);
        // Waiting on both the recorded request and an empty adapter ties the zero count to this
        // query and not to an earlier state.
        assertTrue(AppHost.waitFor(() -> Toolbox.received("/query4search", "query_text", "航天器发射").size() == 1
                && rv.getAdapter().getItemCount() == 0, 10000));
        assertEquals(View.VISIBLE, search.findViewById(R.id.is_data_empty_tv).getVisibility());
    }
}
