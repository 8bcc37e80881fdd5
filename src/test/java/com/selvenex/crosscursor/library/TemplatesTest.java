/*
 * Tests DocumentTemplate against the test server and bucket, reached through Toolbox and
 * TestHooks. Categories are listed from bucket prefixes and searched exactly or fuzzily. Templates
 * are downloaded against the account's flow quota. Once a copy sits under Constant.FILE_FOLDER, it
 * can be added to the knowledge base, sent to a signed-in PC or deleted. Each test opens a fresh
 * account, with 5000 of flow only where a download must succeed. By index, the civil rows read
 * 授权委托书, 民事答辩状, 民事起诉状.
 */
package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.selvenex.crosscursor.Activity.Document.DocumentTemplate;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.TestHooks;

/** Document templates: categories from the bucket, exact and fuzzy search, download with the flow quota, cached-copy actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TemplatesTest {

    /** The shared storage is the JVM's: what the tests cached there goes. */
    @After
    public void removeCachedCopies() {
        // Deletes the three civil templates a test may have cached, so a row's cached state never
        // carries into the next test.
        for (String n : new String[]{"民事起诉状.docx", "民事答辩状.docx", "授权委托书.docx"}) new File(Constant.FILE_FOLDER + "/" + n).delete();
    }

    /**
     * Reads each row's title in adapter order through LawsTest.rowText.
     */
    static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(LawsTest.rowText(rv, i, R.id.contract_template_tv));
        return out;
    }

    static RecyclerView templates(DocumentTemplate d, int count) {
        // Hands the list's id and the expected row count to LawsTest.list; callers pass 3 for the
        // civil category.
        return LawsTest.list(d, R.id.template_listview, count);
    }

    @Test
    public void categoriesComeFromTheBucket() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        DocumentTemplate d = (DocumentTemplate) tb.tool(R.id.document_template_bt);
        RecyclerView rv = templates(d, 3);
        // This order fixes the row indexes 0, 1 and 2 that the other tests click.
        assertEquals(List.of("授权委托书.docx", "民事答辩状.docx", "民事起诉状.docx"), names(rv));
        // BosClient.listObjects reached the bucket stand-in, addressed by the bucket's host name
        JSONArray listed = Toolbox.received("/v1", "prefix", "documentTemplate/民事/");
        // Among the /v1 requests, the one listing the civil prefix went to this bucket host.
        assertEquals("tcia.bj.bcebos.com", listed.getJSONObject(0).getString("_host"));
        AppHost.screen(d, "templates_civil");

        // what the backend puts into a category is there the next time it is listed
        TestHooks.putBucketObject("documentTemplate/仲裁/仲裁答辩书.docx", new byte[]{1, 2, 3});
        // The object added above appears only once the arbitration tab is clicked and lists its
        // prefix again.
        LinearLayout tabs = d.findViewById(R.id.category_lay);
        AppHost.clickText(tabs, "仲裁", false);
        assertEquals(List.of("仲裁申请书.docx", "仲裁答辩书.docx"), names(templates(d, 2)));
        // Removed so the arbitration category holds its one template again.
        TestHooks.deleteBucketObject("documentTemplate/仲裁/仲裁答辩书.docx");
    }

    @Test
    public void exactAndFuzzySearchOverAllCategories() throws Exception {
        Toolbox tb = Toolbox.open(false, 0);
        DocumentTemplate d = (DocumentTemplate) tb.tool(R.id.document_template_bt);
        templates(d, 3);
        EditText search = d.findViewById(R.id.search_ed);

        search.setText("起诉状");
        AppHost.click(d, R.id.search_bt);
        // Exact search spans all categories and finds the two names holding the term; the category
        // bar is hidden while results show.
        assertTrue(AppHost.waitFor(() -> ((RecyclerView) d.findViewById(R.id.template_listview)).getAdapter().getItemCount() == 2, 10000));
        assertEquals(List.of("民事起诉状.docx", "行政起诉状.docx"), names(d.findViewById(R.id.template_listview)));
        assertEquals(View.GONE, d.findViewById(R.id.category_lay).getVisibility());

        search.setText("我想申请仲裁");
        AppHost.click(d, R.id.fuzzy_search_bt);
        RecyclerView rv = d.findViewById(R.id.template_listview);
        // Fuzzy search is done once the progress bar is gone and more than two rows have come
        // back, waited for up to 60 s.
        assertTrue(AppHost.waitFor(() -> d.pro_bar.getVisibility() == View.GONE && rv.getAdapter().getItemCount() > 2, 60000));
        assertEquals("仲裁申请书.docx", names(rv).get(0));
        AppHost.screen(d, "templates_fuzzy");

        // the clear icon at the box's end empties it and brings the category back
        long t = SystemClock.uptimeMillis();
        // Both events land 2 px from the box's right edge, where its clear icon sits, with the up
        // 50 ms after the down, like a tap.
        search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, search.getWidth() - 2, 10, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, search.getWidth() - 2, 10, 0));
        AppHost.idle();
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.category_lay).getVisibility());
        // Clearing brings back the category's three rows.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void downloadTakesFlowThenTheCachedCopyOpens() throws Exception {
        // 5000 of flow so the download is allowed; noFlowNoDownload starts from 0.
        Toolbox tb = Toolbox.open(false, 5000);
        DocumentTemplate d = (DocumentTemplate) tb.tool(R.id.document_template_bt);
        RecyclerView rv = templates(d, 3);
        File local = new File(Constant.FILE_FOLDER + "/民事起诉状.docx");
        // Deleted first so the row starts uncached and the click has to download.
        local.delete();
        int consumed = ReApp.current_launch_img_flow_consume;

        // Row 2 is 民事起诉状; the dialog confirms the download.
        AppHost.click(LawsTest.row(rv, 2));
        AppHost.press(AppHost.dialog(), "确认", false);
        assertTrue(AppHost.waitFor(() -> d.pro_bar.getVisibility() == View.GONE && local.isFile(), 10000));
        byte[] shipped = TestHooks.bucketObject("documentTemplate/民事/民事起诉状.docx");
        assertArrayEquals(shipped, Files.readAllBytes(local.toPath()));
        // Flow is charged in whole KB by integer division: a 2047-byte file costs 1, a 1023-byte
        // file nothing.
        assertEquals(consumed + shipped.length / 1024, ReApp.current_launch_img_flow_consume);
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The .docx is opened with the application/msword type.
        assertEquals("application/msword", open.getType());
        assertEquals("民事起诉状.docx", open.getData().getLastPathSegment());
        assertEquals(View.VISIBLE, LawsTest.row(rv, 2).findViewById(R.id.contract_template_cached_dot).getVisibility());

        // the cached copy opens at once, without asking or downloading
        int gets = Toolbox.received("民事起诉状.docx").size();
        AppHost.click(LawsTest.row(rv, 2));
        assertEquals(open.getData(), shadowOf(d).getNextStartedActivity().getData());
        // The GET count is unchanged, so the cached copy opened without a second download.
        assertEquals(gets, Toolbox.received("民事起诉状.docx").size());
    }

    @Test
    public void noFlowNoDownload() {
        // With zero flow, the confirmed download stops at a toast; it sends no request, writes no
        // file and opens nothing.
        Toolbox tb = Toolbox.open(false, 0);
        DocumentTemplate d = (DocumentTemplate) tb.tool(R.id.document_template_bt);
        RecyclerView rv = templates(d, 3);
        new File(Constant.FILE_FOLDER + "/民事答辩状.docx").delete();
        int gets = Toolbox.received("民事答辩状.docx").size();
        // Row 1 is 民事答辩状.
        AppHost.click(LawsTest.row(rv, 1));
        AppHost.press(AppHost.dialog(), "确认", false);
        AppHost.idle();
        assertEquals("文件传输流量已用完，请购买更多流量", AppHost.lastToast());
        assertEquals(gets, Toolbox.received("民事答辩状.docx").size());
        assertFalse(new File(Constant.FILE_FOLDER + "/民事答辩状.docx").exists());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void cachedCopyActions() throws Exception {
        Toolbox tb = Toolbox.open(false, 5000);
        DocumentTemplate d = (DocumentTemplate) tb.tool(R.id.document_template_bt);
        RecyclerView rv = templates(d, 3);
        File local = new File(Constant.FILE_FOLDER + "/授权委托书.docx");
        // The copy is written straight from the bucket's bytes, so no flow is spent.
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), TestHooks.bucketObject("documentTemplate/民事/授权委托书.docx"));
        // rebinds the rows: the copy is there now
        AppHost.clickText(d.findViewById(R.id.category_lay), "民事", false);
        View row = LawsTest.row(rv, 0);
        // A cached row shows its actions at full alpha; row 1, uncached, shows them dimmed to 0.4.
        assertEquals(1.0f, row.findViewById(R.id.add_contract_template_as_kb_bt).getAlpha(), 0);
        assertEquals(0.4f, LawsTest.row(rv, 1).findViewById(R.id.add_contract_template_as_kb_bt).getAlpha(), 0.001);

        AppHost.click(LawsTest.row(rv, 0).findViewById(R.id.add_contract_template_as_kb_bt));
        AppHost.press(AppHost.dialog(), "确认", false);
        // The added entry is the last knowledge item; its content is the local path, and its title
        // joins the hot words.
        KnowledgeInfo kn = ReApp.knowledgeInfos.get(ReApp.knowledgeInfos.size() - 1);
        assertEquals("授权委托书.docx", kn.getKnowledge_title());
        assertEquals(Constant.FILE_FOLDER + "/授权委托书.docx", kn.getKnowledge_content());
        assertTrue(ReApp.hotwords.contains("授权委托书.docx"));

        AppHost.click(LawsTest.row(rv, 0).findViewById(R.id.send_contract_template_bt));
        AppHost.press(AppHost.dialog(), "确认", false);
        // Sending needs the PC on line; without it the app only shows a toast.
        assertEquals("PC端离线", AppHost.lastToast());
        // with the PC signed in, the copy goes up to the bucket and the PC gets its address
        tb.pcSignsIn();
        AppHost.click(LawsTest.row(rv, 0).findViewById(R.id.send_contract_template_bt));
        AppHost.press(AppHost.dialog(), "确认", false);
        assertTrue(AppHost.waitFor(() -> tb.pcGot().size() == 1, 10000));
        String url = tb.pcGot().get(0);
        // The PC receives a bucket address made of BosWpsFilePath, the base name, an underscore
        // suffix and .docx.
        assertTrue(url, url.startsWith(Constant.BosWpsFilePath + "授权委托书_") && url.endsWith(".docx"));
        // The key swaps the BosWpsFilePath prefix for wpsFiles/; the uploaded bytes must equal the
        // local copy.
        String key = "wpsFiles/" + url.substring(Constant.BosWpsFilePath.length());
        assertArrayEquals(Files.readAllBytes(local.toPath()), TestHooks.bucketObject(key));
        // The uploaded object is removed from the bucket after the check.
        TestHooks.deleteBucketObject(key);
        assertTrue(AppHost.waitFor(() -> AppHost.lastToast().equals("已将文档发送至PC"), 10000));
        tb.pcSignsOut();

        // Deleting the copy also removes its knowledge entry and hot word, and hides the cached
        // dot.
        AppHost.click(LawsTest.row(rv, 0).findViewById(R.id.contract_template_delete_bt));
        AppHost.press(AppHost.dialog(), "确认", false);
        assertFalse(local.exists());
        assertFalse(ReApp.hotwords.contains("授权委托书.docx"));
        for (KnowledgeInfo k : ReApp.knowledgeInfos) assertFalse(k.getKnowledge_title().equals("授权委托书.docx"));
        assertEquals(View.GONE, LawsTest.row(rv, 0).findViewById(R.id.contract_template_cached_dot).getVisibility());
    }
}
