/*
 * Exercises the word and knowledge editors reached from Settings: ASR hotwords, instruction
 * templates, knowledge entries, and editing one entry. Each test builds on Account.settings, and
 * some make the account VIP on the server before logging in so that the login reply carries it.
 * Results are checked in three places: the RecyclerView adapters, the shared ReApp lists
 * (hotwords, instructInfos, knowledgeInfos), and the files the app writes in its files directory,
 * read back by the file helper. Voice input is driven by queueing speech with AppHost.speak,
 * waiting for the speech model, and then pressing the ASR button with touch events.
 */
package com.selvenex.crosscursor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Activity.UserManage.AddHotWords;
import com.selvenex.crosscursor.Activity.UserManage.AddInstructTemplate;
import com.selvenex.crosscursor.Activity.UserManage.AddKnowledge;
import com.selvenex.crosscursor.Activity.UserManage.ReviseKB;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestHooks;

/**
 * ASR hotwords, instruction templates, the knowledge base with a document from ChooseFileActivity,
 * and editing one entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class KnowledgeTest {

    /**
     * Every account in this class is registered with this password through Account.settings.
     */
    private static final String PWD = "pw-knowledge";

    @Test
    public void hotwordsAddAndRemove() throws Exception {
        Activity setting = Account.settings(Account.newPhone(), PWD);
        setting.findViewById(R.id.change_hotword_bt).performClick();
        Activity hot = AppHost.next(setting);
        assertTrue(hot instanceof AddHotWords);
        RecyclerView list = hot.findViewById(R.id.hotword_lsv);
        // A new account starts with two hotwords.
        assertEquals(2, list.getAdapter().getItemCount());

        EditText word = hot.findViewById(R.id.hotword_ed);
        // A title of only spaces is ignored: the next successful add makes the count 3, not 4.
        word.setText("  ");
        hot.findViewById(R.id.add_hotword_bt).performClick();
        word.setText("王律师");
        hot.findViewById(R.id.add_hotword_bt).performClick();
        AppHost.idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // After a successful add the input is cleared and the new word is appended last, at
        // position 2.
        assertEquals("", word.getText().toString());
        assertEquals("王律师", label(list, 2));

        // A tap on a row asks for confirmation; only after it does the word go.
        item(list, 0).performClick();
        assertEquals("是否移除该热词？", Account.dialogMessage());
        AppHost.press(AppHost.dialog(), "确认", true);
        assertEquals(2, list.getAdapter().getItemCount());
        // The saved hotword file holds one word per line, each ending in a newline: the two words
        // left after row 0 was removed.
        assertEquals("晨光小组\n王律师\n", file(Constant.hotword_file_name));
    }

    /** A template whose title is spoken is added; a default template stays, the new one is deleted. */
    @Test
    public void templateBySpeechThenDelete() throws Exception {
        String phone = Account.newPhone();
        Account.register(phone, PWD);
        // VIP is granted before Account.settings logs in, so ReApp.is_vip is already true on the
        // Settings screen.
        TestHooks.makeVip(phone, 30);
        Activity setting = Account.settings(phone, PWD);
        assertTrue(ReApp.is_vip);
        setting.findViewById(R.id.add_template_bt).performClick();
        Activity tpl = AppHost.next(setting);
        assertTrue(tpl instanceof AddInstructTemplate);
        RecyclerView list = tpl.findViewById(R.id.instruct_lsv);
        // Four default templates come before any that are added.
        assertEquals(4, list.getAdapter().getItemCount());

        EditText title = tpl.findViewById(R.id.instruct_template_title_ed);
        // The phrase is queued before the model is ready, so that the recogniser has audio to
        // return once recording starts.
        AppHost.speak("合同审查", 1);
        assertTrue(Account.speechModelReady());
        View asr = tpl.findViewById(R.id.asr_bt);
        // The first press only makes the microphone permission request; after grantAsked answers
        // it, a second press starts recognition.
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 10);
        Account.grantAsked(tpl);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 10);
        // The spoken text lands in the title field while the button is held, and the release stops
        // recording.
        assertTrue(AppHost.waitFor(() -> "合同审查".equals(title.getText().toString()), 10000));
        AppHost.touch(asr, MotionEvent.ACTION_UP, 10);
        ((EditText) tpl.findViewById(R.id.instruct_template_content_ed)).setText("请逐条审查以下合同的风险");
        tpl.findViewById(R.id.add_instruct_template_bt).performClick();
        AppHost.idle();
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(file(Constant.instruct_file_name).contains("合同审查"));

        // Row 0 is a default template; confirming its deletion is refused with a toast and the
        // shared list keeps all 5.
        item(list, 0).performClick();
        AppHost.press(AppHost.dialog(), "确认", true);
        assertEquals("不能删除默认模板", AppHost.lastToast());
        assertEquals(5, ReApp.instructInfos.size());

        // Row 4 is the template added above, the last one, and it can be deleted; its title also
        // leaves the saved file.
        item(list, 4).performClick();
        AppHost.press(AppHost.dialog(), "确认", true);
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(file(Constant.instruct_file_name).contains("合同审查"));
    }

    /** Text entries: the VIP gate, search, upload to the server, delete, download and merge. */
    @Test
    public void knowledgeTextSearchUploadDownload() throws Exception {
        String phone = Account.newPhone();
        // A plain account is not VIP, so adding a document is gated with a toast.
        Activity kb = knowledgeScreen(Account.settings(phone, PWD));
        RecyclerView list = kb.findViewById(R.id.knowledge_rlsv);
        kb.findViewById(R.id.add_doc_bt).performClick();
        assertEquals("VIP功能已停用", AppHost.lastToast());

        // Toolbar icon 1 is pull-and-merge; before any upload the server has no cloud copy to
        // merge.
        Account.pressToolbar(kb, 1);
        AppHost.press(AppHost.dialog(), "拉取且合并", true);
        assertTrue(AppHost.waitFor(() -> "无云端副本".equals(AppHost.lastToast()), 5000));

        EditText search = kb.findViewById(R.id.kn_search_ed);
        search.setText("不存在的词");
        // A keyword with no match shows the empty-list tip.
        assertEquals(View.VISIBLE, kb.findViewById(R.id.no_file_tip_tv).getVisibility());
        search.setText("");
        add(kb, "律所地址", "朝阳区建国路88号");
        // Two default entries plus the new one make 3, and the entry title also becomes a hotword.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(ReApp.hotwords.contains("律所地址"));

        // Search matches entry content as well as titles: the new entry's content contains the
        // keyword, which leaves 1 row.
        search.setText("建国路");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(3, list.getAdapter().getItemCount());

        // Toolbar icon 0 uploads after its confirmation dialog, and the upload reply is awaited.
        Account.pressToolbar(kb, 0);
        AppHost.press(AppHost.dialog(), "确定并上传", true);
        assertTrue(AppHost.waitFor(() -> "上传成功".equals(AppHost.lastToast()), 5000));
        // The UploadKn request of this phone is found, and its kn field, a JSON string, is parsed
        // again into the entry array; index 2 is the entry added above.
        JSONArray sent = JSON.parseArray(JSON.parseArray(TestHooks.received("Main/UploadKn")).stream()
                .map(o -> (JSONObject) o).filter(o -> phone.equals(o.getString("phone"))).findFirst().get().getString("kn"));
        assertEquals("朝阳区建国路88号", sent.getJSONObject(2).getString("knowledge_content"));

        AppHost.idle();
        // The idle lets the list settle after the upload before the row's delete button is found;
        // deleting the entry also drops its title from the hotwords.
        item(list, 2).findViewById(R.id.delect_bt).performClick();
        AppHost.press(AppHost.dialog(), "确认", true);
        assertEquals(2, ReApp.knowledgeInfos.size());
        assertFalse(ReApp.hotwords.contains("律所地址"));

        // With a cloud copy now on the server, pull-and-merge restores the deleted entry as the
        // third one and writes it back to the knowledge file.
        Account.pressToolbar(kb, 1);
        AppHost.press(AppHost.dialog(), "拉取且合并", true);
        assertTrue(AppHost.waitFor(() -> "拉取且合并成功!".equals(AppHost.lastToast()), 5000));
        assertEquals(3, ReApp.knowledgeInfos.size());
        assertEquals("律所地址", ReApp.knowledgeInfos.get(2).getKnowledge_title());
        assertTrue(file(Constant.knowledge_file_name).contains("建国路"));

        // an entry added while a keyword is typed, and matching it, shows in the filtered list
        search.setText("建国路");
        add(kb, "律所分所", "建国路99号");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("律所分所", ((TextView) item(list, 1).findViewById(R.id.knowledge_title_tv)).getText().toString());
    }

    /**
     * A VIP user adds a document picked in ChooseFileActivity under a spoken title, and a picture;
     * the upload puts both files in the bucket under ufile/ and names them in the entries.
     */
    @Test
    @Config(application = DeviceWithFiles.class)
    public void knowledgeDocumentByChooserImageAndSpeech() throws Exception {
        // VIP must be granted before login, because picking documents and pictures and voice input
        // are gated for other accounts.
        String phone = Account.newPhone();
        Account.register(phone, PWD);
        TestHooks.makeVip(phone, 30);
        Activity kb = knowledgeScreen(Account.settings(phone, PWD));
        // The app's media scan runs when it starts; the test waits until it has filled four groups
        // and group 1 holds the one document that DeviceWithFiles placed.
        assertTrue(AppHost.waitFor(() -> ReApp.wpsFiles.size() == 4 && ReApp.wpsFiles.get(1).getData().size() == 1, 10000));

        kb.findViewById(R.id.add_doc_bt).performClick();
        // The request is peeked rather than taken, so its intent stays queued; its request code is
        // kept to send the result back later.
        ShadowActivity.IntentForResult asked = shadowOf(kb).peekNextStartedActivityForResult();
        assertEquals(3, asked.requestCode);
        Activity chooser = AppHost.next(kb);
        assertTrue(chooser instanceof ChooseFileActivity);
        ExpandableListView files = chooser.findViewById(R.id.choose_file_list);
        assertEquals(4, files.getExpandableListAdapter().getGroupCount());
        files.expandGroup(1);
        AppHost.idle();
        // A child's flat position counts expanded rows from the top, and the visible row index
        // subtracts the first visible position.
        int at = files.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        View row = files.getChildAt(at - files.getFirstVisiblePosition());
        assertEquals("起诉状.docx", ((TextView) row.findViewById(R.id.item_file_name)).getText().toString());
        files.performItemClick(row, at, 0);
        AppHost.press(AppHost.dialog(), "确定", true);
        assertTrue(chooser.isFinishing());
        assertEquals(3, shadowOf(chooser).getResultCode());
        // The chooser's result is forwarded to kb by hand, and after this the content field ends
        // with the document's path.
        shadowOf(kb).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHost.idle();
        EditText content = kb.findViewById(R.id.knowledge_content_ed);
        assertTrue(content.getText().toString().endsWith(DeviceWithFiles.DOC));

        EditText title = kb.findViewById(R.id.add_knowledge_title_ed);
        AppHost.speak("起诉状模板", 1);
        assertTrue(Account.speechModelReady());
        View asr = kb.findViewById(R.id.asr_bt);
        // As with templates, the first press makes the permission request and the second one
        // starts recognition of the queued title.
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 10);
        Account.grantAsked(kb);
        AppHost.touch(asr, MotionEvent.ACTION_DOWN, 10);
        assertTrue(AppHost.waitFor(() -> "起诉状模板".equals(title.getText().toString()), 10000));
        AppHost.touch(asr, MotionEvent.ACTION_UP, 10);
        kb.findViewById(R.id.add_knowledge_bt).performClick();
        AppHost.idle();
        RecyclerView list = kb.findViewById(R.id.knowledge_rlsv);
        // An entry whose content is a document path shows the kd_img marker.
        assertEquals(View.VISIBLE, item(list, 2).findViewById(R.id.kd_img).getVisibility());

        // Here too the first press makes the permission request, and the second one opens the
        // picker that Account.pick answers.
        kb.findViewById(R.id.add_img_bt).performClick();
        Account.grantAsked(kb);
        kb.findViewById(R.id.add_img_bt).performClick();
        File photo = Account.picture("scene.png", "现场");
        Account.pick(kb, photo);
        assertEquals(photo.getPath(), content.getText().toString());
        title.setText("现场照片");
        kb.findViewById(R.id.add_knowledge_bt).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, item(list, 3).findViewById(R.id.ki_img).getVisibility());
        // The picture entry's thumbnail loads asynchronously, so the test waits for a drawable and
        // then lets the main looper run for 500 ms before the screenshot.
        assertTrue(AppHost.waitFor(() -> ((ImageView) item(list, 3).findViewById(R.id.ki_img)).getDrawable() != null, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHost.screen(kb, "knowledge_entries");

        Account.pressToolbar(kb, 0);
        AppHost.press(AppHost.dialog(), "确定并上传", true);
        assertTrue(AppHost.waitFor(() -> "上传成功".equals(AppHost.lastToast()), 10000));
        // After upload each file entry's note is renamed to title, an underscore, digits and the
        // original extension, and the file is stored under ufile/ with that name.
        String doc = ReApp.knowledgeInfos.get(2).getKnowledge_note();
        String img = ReApp.knowledgeInfos.get(3).getKnowledge_note();
        assertTrue(doc, doc.matches("起诉状模板_\\d+\\.docx"));
        assertTrue(img, img.matches("现场照片_\\d+\\.png"));
        // The bucket object holds exactly the bytes DeviceWithFiles wrote for the document.
        assertEquals("PK docx placeholder", new String(TestHooks.bucketObject("ufile/" + doc), StandardCharsets.UTF_8));
        assertTrue(TestHooks.bucketObject("ufile/" + img).length > 0);
        assertTrue(TestHooks.received("Main/UploadKn").contains(doc));
    }

    /** Editing an entry replaces it (at the end of the list) and renames its hotword. */
    @Test
    public void reviseEntry() throws Exception {
        Activity kb = knowledgeScreen(Account.settings(Account.newPhone(), PWD));
        add(kb, "律所地址", "朝阳区建国路88号");
        RecyclerView list = kb.findViewById(R.id.knowledge_rlsv);
        item(list, 2).findViewById(R.id.edite_bt).performClick();
        Activity revise = AppHost.next(kb);
        assertTrue(revise instanceof ReviseKB);
        EditText title = revise.findViewById(R.id.kb_title_ed);
        assertEquals("律所地址", title.getText().toString());
        title.setText("律所新址");
        ((EditText) revise.findViewById(R.id.kb_content_ed)).setText("海淀区中关村大街1号");
        Account.pressToolbar(revise, 0);
        AppHost.press(AppHost.dialog(), "确认", true);
        assertEquals("修改成功!", AppHost.lastToast());
        assertTrue(revise.isFinishing());
        assertEquals("律所新址", ReApp.knowledgeInfos.get(2).getKnowledge_title());
        assertTrue(ReApp.hotwords.contains("律所新址"));
        assertFalse(ReApp.hotwords.contains("律所地址"));
        assertTrue(file(Constant.knowledge_file_name).contains("中关村"));
        AppHost.idle();
        assertEquals("律所新址", ((TextView) item(list, 2).findViewById(R.id.knowledge_title_tv)).getText().toString());
    }

    /** A non-VIP user: voice input and pictures are gated; an entry with an empty field is refused. */
    @Test
    public void nonVipGatesAndIncompleteEntries() throws Exception {
        Activity setting = Account.settings(Account.newPhone(), PWD);
        // The microphone permission is granted beforehand, so the ASR press goes past the
        // permission request and meets the VIP gate.
        Account.granted(android.Manifest.permission.RECORD_AUDIO);
        setting.findViewById(R.id.add_template_bt).performClick();
        Activity tpl = AppHost.next(setting);
        AppHost.touch(tpl.findViewById(R.id.asr_bt), MotionEvent.ACTION_DOWN, 10);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        AppHost.touch(tpl.findViewById(R.id.asr_bt), MotionEvent.ACTION_UP, 10);
        ((EditText) tpl.findViewById(R.id.instruct_template_title_ed)).setText("合同审查");
        // A title with no content is refused, and the template list stays at its 4 defaults.
        tpl.findViewById(R.id.add_instruct_template_bt).performClick();
        assertEquals("请完善表单", AppHost.lastToast());
        assertEquals(4, ReApp.instructInfos.size());
        tpl.finish();

        Activity kb = knowledgeScreen(setting);
        // Toasts recorded so far are cleared, so the next check cannot pass on an earlier toast
        // with the same text.
        ShadowToast.reset();
        kb.findViewById(R.id.add_img_bt).performClick();
        assertEquals("VIP功能已停用", AppHost.lastToast());
        ShadowToast.reset();
        AppHost.touch(kb.findViewById(R.id.asr_bt), MotionEvent.ACTION_DOWN, 10);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        AppHost.touch(kb.findViewById(R.id.asr_bt), MotionEvent.ACTION_UP, 10);
        // Content of only spaces counts as empty: the entry is refused and the two defaults
        // remain.
        add(kb, "律所地址", "  ");
        assertEquals("请完善表单", AppHost.lastToast());
        assertEquals(2, ReApp.knowledgeInfos.size());
    }

    /**
     * Opens the knowledge screen from Settings and fails unless the next activity is AddKnowledge.
     */
    private static Activity knowledgeScreen(Activity setting) {
        setting.findViewById(R.id.add_knowledge_bt).performClick();
        Activity kb = AppHost.next(setting);
        assertTrue(kb instanceof AddKnowledge);
        return kb;
    }

    /**
     * Fills title and content, presses add, and idles so the adapter and ReApp lists reflect the
     * result.
     */
    private static void add(Activity kb, String title, String content) {
        ((EditText) kb.findViewById(R.id.add_knowledge_title_ed)).setText(title);
        ((EditText) kb.findViewById(R.id.knowledge_content_ed)).setText(content);
        kb.findViewById(R.id.add_knowledge_bt).performClick();
        AppHost.idle();
    }

    /**
     * Idles first so the RecyclerView has laid out and bound the row; a position with no bound
     * holder would throw a NullPointerException here.
     */
    private static View item(RecyclerView list, int position) {
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(RecyclerView list, int position) {
        return ((TextView) item(list, position).findViewById(R.id.label_txt)).getText().toString();
    }

    /**
     * Reads one of the app's saved lists from its files directory as UTF-8 text, so tests can
     * check what was written.
     */
    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(ReApp.c.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
