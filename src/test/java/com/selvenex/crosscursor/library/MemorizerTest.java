/*
 * Tests for the memorizer (AolMain) and its full-text (AllAol) and recite-list (ReciteAol)
 * screens. Entries live in the static AolMain.GlobalAoLowStringList as "number#point@text"
 * strings. The tests check that list, the "index/last" counter and the shared preferences
 * "fallible" and "original" that hold saved lists. Each test opens the memorizer through open,
 * which waits for the progress bar to hide, and the file at AolMain.LocalDocURL is deleted after
 * each test. Uploads are read back with TestHooks.bucketObject.
 */
package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.selvenex.crosscursor.Activity.Aol.AllAol;
import com.selvenex.crosscursor.Activity.Aol.AolMain;
import com.selvenex.crosscursor.Activity.Aol.ReciteAol;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import standin.server.TestHooks;

/** The law-article memorizer: flash cards, edit one entry, upload the user's copy, full text, recite list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MemorizerTest {

    /**
     * Number of entries in the template; the counter is zero-based, so it reads "0/5" for these 6.
     */
    static final int TEMPLATE_ENTRIES = 6;

    /** The shared storage is the JVM's: the user's copy written there goes. */
    @After
    public void removeTheLocalCopy() {
        // delete returns false when no file exists; the result is ignored, so this also runs after
        // tests that wrote nothing.
        new java.io.File(AolMain.LocalDocURL).delete();
    }

    /** The memorizer from the "工具" tab, once its list has loaded (n entries). */
    static AolMain open(Toolbox tb, int n) {
        AolMain aol = (AolMain) tb.tool(R.id.memory_bt);
        // The counter is only checked after loading ends; for n = 6 it must read "0/5".
        assertTrue(AppHost.waitFor(() -> aol.pro_bar.getVisibility() == View.GONE, 10000));
        assertEquals("0/" + (n - 1), text(aol, R.id.current_aol_tv));
        return aol;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Toolbar icons by child index: in these tests 0 opens the full text, 1 loads the error-prone
     * list, 2 opens the recite list and 3 edits the current entry.
     */
    static View toolbarIcon(Activity a, int i) {
        return ((com.selvenex.crosscursor.Activity.BaseActivity) a).tool_bar_lay.getChildAt(i);
    }

    /**
     * Fails unless the application has a popup window and it is showing.
     */
    static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(p);
        assertTrue(p.isShowing());
        return p;
    }

    /**
     * Each preference file keeps its value under a key of its own name; when the key is missing
     * the result is "".
     */
    static String prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
    }

    @Test
    public void flashCardsFromTheTemplate() throws Exception {
        // 5000 here, where noFlowNoDownload passes 0 and expects the out-of-flow toast, lets the
        // template be downloaded.
        Toolbox tb = Toolbox.open(false, 5000);
        AolMain aol = open(tb, TEMPLATE_ENTRIES);
        assertTrue(Toolbox.received("/aol/aol_template.txt").size() > 0);
        assertTrue(text(aol, R.id.aol_content_tv).startsWith("法条要点：保护民事主体"));
        assertTrue(text(aol, R.id.aol_content_detail_tv).startsWith("法条原文：△*为了保护民事主体的合法权益"));
        // next_bt has two steps: the first click reveals the number and relabels the button, the
        // second moves on.
        assertEquals("查看序号", text(aol, R.id.next_bt));

        AppHost.click(aol, R.id.next_bt);
        assertEquals("法条序号及提示：民法典第一条 立法目的", text(aol, R.id.aol_num_tv));
        assertEquals("下一条", text(aol, R.id.next_bt));
        AppHost.click(aol, R.id.next_bt);
        // One step forward out of last index 5.
        assertEquals("1/5", text(aol, R.id.current_aol_tv));
        assertEquals("法条要点：地位平等", text(aol, R.id.aol_content_tv));
        AppHost.screen(aol, "memorizer");

        // mastered: out of the list, which is kept as the error-prone one
        AppHost.click(aol, R.id.bt4cut);
        // Cutting the current entry leaves 5 entries, so the last index becomes 4, and the "*"
        // marks an unsaved change.
        assertEquals("1/4", text(aol, R.id.current_aol_tv));
        assertEquals("保存*", text(aol, R.id.save_bt));
        AppHost.click(aol, R.id.save_bt);
        AppHost.press(AppHost.dialog(), "确认", false);
        // The saved error-prone list has 5 lines without the cut 民法典第四条 entry, while "original"
        // keeps all 6.
        assertEquals(TEMPLATE_ENTRIES - 1, prefs("fallible").split("\n").length);
        assertTrue(!prefs("fallible").contains("民法典第四条"));
        assertEquals(TEMPLATE_ENTRIES, prefs("original").split("\n").length);

        // the list is the template's again, not twice, when the memorizer is opened again
        aol.finish();
        AolMain again = open(tb, TEMPLATE_ENTRIES);
        // 6, not 12: reopening refills the static list instead of appending to it.
        assertEquals(TEMPLATE_ENTRIES, AolMain.GlobalAoLowStringList.size());

        // the error-prone list, saved above, is drilled instead
        AppHost.click(toolbarIcon(again, 1));
        assertEquals("装载成功！", AppHost.lastToast());
        // The saved 5-entry list is loaded, giving "0/4".
        assertEquals("0/4", text(again, R.id.current_aol_tv));
        assertTrue(!AolMain.GlobalAoLowStringList.contains("民法典第四条 平等原则#地位平等@民事主体在民事活动中的法律地位一律平等。"));
    }

    /** With no transfer flow left the memorizer loads nothing and says why. */
    @Test
    public void noFlowNoDownload() {
        Toolbox tb = Toolbox.open(false, 0);
        // Counted before opening, so an equal count afterwards shows no download was attempted.
        int gets = Toolbox.received("/aol/aol_template.txt").size();
        AolMain aol = (AolMain) tb.tool(R.id.memory_bt);
        assertTrue(AppHost.waitFor(() -> AppHost.lastToast().equals("文件传输流量已用完，请购买更多流量"), 10000));
        assertEquals(gets, Toolbox.received("/aol/aol_template.txt").size());
        assertTrue(AolMain.GlobalAoLowStringList.isEmpty());
        // Nothing loaded, so the card text is empty.
        assertEquals("", text(aol, R.id.aol_content_tv));
    }

    @Test
    public void shuffledCardsReachEveryEntry() {
        Toolbox tb = Toolbox.open(false, 5000);
        AolMain aol = open(tb, TEMPLATE_ENTRIES);
        AppHost.click(aol, R.id.shuffle_bt);
        assertEquals("乱序-开", text(aol, R.id.shuffle_bt));
        Set<String> seen = new HashSet<>();
        View next = aol.findViewById(R.id.next_bt);
        // The initial "0/5" is not added to seen, so each of the 6 counter values has to come from
        // a shuffled step within 200 rounds.
        for (int i = 0; i < 200; i++) {
            next.performClick(); // 查看序号
            // Idling after each click lets the work it posted finish before the next click.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            next.performClick(); // 下一条
            shadowOf(android.os.Looper.getMainLooper()).idle();
            seen.add(text(aol, R.id.current_aol_tv));
        }
        assertEquals(TEMPLATE_ENTRIES, seen.size());
        assertTrue(seen.contains("5/5"));
        AppHost.click(aol, R.id.shuffle_bt);
        assertEquals("乱序-关", text(aol, R.id.shuffle_bt));
    }

    @Test
    public void editOneEntryThenUploadTheUsersCopy() throws Exception {
        Toolbox tb = Toolbox.open(false, 5000);
        AolMain aol = open(tb, TEMPLATE_ENTRIES);
        AppHost.click(toolbarIcon(aol, 3)); // edit this entry
        View pop = popup().getContentView();
        assertEquals("民法典第一条 立法目的", ((EditText) pop.findViewById(R.id.ed_num)).getText().toString());
        ((EditText) pop.findViewById(R.id.ed_num)).setText("第一条 立法目的（重点）");
        ((EditText) pop.findViewById(R.id.ed_content)).setText("保护民事主体@为了保护民事主体的合法权益。");
        AppHost.click(pop.findViewById(R.id.confirm_bt));
        String edited = "第一条 立法目的（重点）#保护民事主体@为了保护民事主体的合法权益。";
        assertEquals(edited, AolMain.GlobalAoLowStringList.get(0));
        assertEquals("法条要点：保护民事主体", text(aol, R.id.aol_content_tv));
        // The "*" marks an upload pending, and the edit is already saved first in "original".
        assertEquals("提交更新*", text(aol, R.id.update_bt));
        assertTrue(prefs("original").startsWith(edited + "\n"));

        AppHost.click(aol, R.id.update_bt);
        AppHost.press(AppHost.dialog(), "确认", false);
        // The uploaded object key is "aol/" plus the test phone plus ".txt".
        String key = "aol/" + tb.phone + ".txt";
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject(key) != null, 10000));
        String uploaded = new String(TestHooks.bucketObject(key), StandardCharsets.UTF_8);
        assertTrue(uploaded.startsWith(edited + "\n"));
        // trim drops the trailing newline so the split counts exactly 6 entries.
        assertEquals(TEMPLATE_ENTRIES, uploaded.trim().split("\n").length);

        // the next time the user's own copy is loaded, not the template
        aol.finish();
        AolMain again = open(tb, TEMPLATE_ENTRIES);
        assertEquals(edited, AolMain.GlobalAoLowStringList.get(0));
        // its public URL: asked for before the upload (none), then whether it is there, and fetched
        assertEquals(3, Toolbox.received("/" + key, "_host", "bucket-storage.example").size());
    }

    @Test
    public void fullTextEditReplacesTheList() throws Exception {
        Toolbox tb = Toolbox.open(false, 5000);
        AolMain aol = open(tb, TEMPLATE_ENTRIES);
        AppHost.click(toolbarIcon(aol, 0));
        AllAol all = (AllAol) AppHost.next(aol);
        // The full text shows each entry followed by a blank line.
        assertTrue(text(all, R.id.aol_all).startsWith(AolMain.GlobalAoLowStringList.get(0) + "\n\n"));

        AppHost.click(all, R.id.edit);
        View pop = popup().getContentView();
        EditText ed = pop.findViewById(R.id.ed4all);
        // the range grown to the right stops at the text's end, and a second cut has nothing left to cut
        ed.setText("甲乙丙");
        ((SearchView) pop.findViewById(R.id.searchview)).setQuery("乙", true);
        AppHost.idle();
        AppHost.click(pop.findViewById(R.id.nextindex));
        AppHost.click(pop.findViewById(R.id.nextindex));
        assertEquals(1, ed.getSelectionStart());
        assertEquals(3, ed.getSelectionEnd());
        AppHost.click(pop.findViewById(R.id.cut));
        // The second cut finds nothing selected: the last toast still names the first cut and the
        // text stays "甲".
        AppHost.click(pop.findViewById(R.id.cut));
        assertEquals("已剪切：乙丙", AppHost.lastToast());
        assertEquals("甲", ed.getText().toString());
        // find a word and cut it out
        ed.setText("第一条（重点）#保护@为了保护民事主体的合法权益。\n第四条#地位平等@民事主体在民事活动中的法律地位一律平等。\n");
        ((SearchView) pop.findViewById(R.id.searchview)).setQuery("（重点）", true);
        AppHost.idle();
        // "（重点）" follows the 3-character "第一条", so it is found at 3..7.
        assertEquals(3, ed.getSelectionStart());
        assertEquals(7, ed.getSelectionEnd());
        AppHost.click(pop.findViewById(R.id.cut));
        assertEquals("已剪切：（重点）", AppHost.lastToast());
        assertTrue(ed.getText().toString().startsWith("第一条#保护@"));
        AppHost.click(pop.findViewById(R.id.confirm_bt));

        String saved = "第一条#保护@为了保护民事主体的合法权益。\n第四条#地位平等@民事主体在民事活动中的法律地位一律平等。";
        // "original" holds the entries joined by newlines without a trailing one, while the screen
        // adds a blank line after each.
        assertEquals(saved, prefs("original"));
        assertEquals("第一条#保护@为了保护民事主体的合法权益。\n\n第四条#地位平等@民事主体在民事活动中的法律地位一律平等。\n\n",
                text(all, R.id.aol_all));
        // the memorizer goes on with the edited text alone
        assertEquals(2, AolMain.GlobalAoLowStringList.size());
        assertEquals("0/1", text(aol, R.id.current_aol_tv));
        assertEquals("提交更新*", text(aol, R.id.update_bt));
    }

    @Test
    public void reciteListShowsHintsShufflesAndCuts() throws Exception {
        Toolbox tb = Toolbox.open(false, 5000);
        AolMain aol = open(tb, TEMPLATE_ENTRIES);
        AppHost.click(aol, R.id.next_bt);
        AppHost.click(aol, R.id.next_bt);
        assertEquals("1/5", text(aol, R.id.current_aol_tv));
        AppHost.click(toolbarIcon(aol, 2));
        ReciteAol recite = (ReciteAol) AppHost.next(aol);
        ListView lv = recite.findViewById(R.id.listview);
        assertEquals(TEMPLATE_ENTRIES, lv.getAdapter().getCount());
        View first = lv.getChildAt(0);
        TextView num = first.findViewById(R.id.num);
        // The number stays INVISIBLE until the row's show button is pressed.
        assertEquals(View.INVISIBLE, num.getVisibility());
        AppHost.click(first.findViewById(R.id.show));
        assertEquals(View.VISIBLE, num.getVisibility());
        assertEquals("法条序号及提示：民法典第一条 立法目的", num.getText().toString());
        AppHost.screen(recite, "memorizer_recite");

        // shuffling puts the memorizer back to the first card
        AppHost.click(recite, R.id.shuffle_bt);
        // Shuffling keeps all 6 entries and resets the counter from "1/5" to "0/5".
        assertEquals(TEMPLATE_ENTRIES, AolMain.GlobalAoLowStringList.size());
        assertEquals("0/5", text(aol, R.id.current_aol_tv));

        String gone = AolMain.GlobalAoLowStringList.get(0);
        // A cut in the recite list removes the entry from both its adapter and the global list and
        // marks the memorizer unsaved.
        AppHost.click(lv.getChildAt(0).findViewById(R.id.cut));
        assertEquals(TEMPLATE_ENTRIES - 1, lv.getAdapter().getCount());
        assertTrue(!AolMain.GlobalAoLowStringList.contains(gone));
        assertEquals("保存*", text(aol, R.id.save_bt));

        // a row's edit opens the one-entry editor on that row's entry
        AppHost.idle();
        // The idle before this lets the list lay out again after the removal, so child 1 is read
        // from the new rows.
        AppHost.click(lv.getChildAt(1).findViewById(R.id.edite));
        View pop = popup().getContentView();
        // The editor's number field gets the part of the entry before the first '#'.
        assertEquals(AolMain.GlobalAoLowStringList.get(1).split("#")[0], ((EditText) pop.findViewById(R.id.ed_num)).getText().toString());
        AppHost.click(pop.findViewById(R.id.cancel_bt));
    }
}
