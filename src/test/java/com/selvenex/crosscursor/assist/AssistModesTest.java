/*
 * Checks the assist tab's controls other than answering: the mode list and translation-language
 * menu, the copy button for text and files, and the file preview in knowledge mode. It also covers
 * the shortcut and camera buttons, permission round trips, and the gate that blocks VIP features
 * for a non-VIP account. Each test opens its own account via AssistTab.open with no tokens, and
 * close() resets the shared statics afterwards. started() pops one intent per call from the main
 * activity's shadow queue, so each check consumes the start caused by the click before it.
 */
package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.WAVTranslation;
import com.selvenex.crosscursor.Activity.Function.IMHistoryActivity;
import com.selvenex.crosscursor.Activity.UserManage.AddInstructTemplate;
import com.selvenex.crosscursor.Activity.UserManage.AddKnowledge;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.DocScan.TakePhotoToScanByPose;
import com.selvenex.crosscursor.OCR.TakePhotoToOCR;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Modes and templates, copy, camera buttons, preview, shortcuts, and the tab's VIP gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AssistModesTest {
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    /**
     * Returns the next started activity's class name, or its action when the intent is implicit,
     * or null when none is left.
     */
    private String started() {
        Intent i = shadowOf(tab.main).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    @Test
    public void pickModeAndTranslationLanguage() throws Exception {
        tab = AssistTab.open(false, 0, 0);
        ListView lsv = tab.view(R.id.instruct_lsv);
        // Four modes are listed, and the process button starts hidden.
        assertEquals(4, lsv.getAdapter().getCount());
        assertEquals(View.GONE, tab.view(R.id.process_bt).getVisibility()); // mode 0 sends to the PC
        // setSelection scrolls row 3 into view; getChildAt counts from the first visible row, so
        // the offset is subtracted.
        lsv.setSelection(3);
        AppHost.idle();
        View row = lsv.getChildAt(3 - lsv.getFirstVisiblePosition());
        lsv.performItemClick(row, 3, 3);
        AppHost.idle();
        assertEquals(3, ReApp.current_prompt_idx);
        assertEquals(View.VISIBLE, tab.view(R.id.process_bt).getVisibility());
        row = lsv.getChildAt(3 - lsv.getFirstVisiblePosition());
        row.findViewById(R.id.menu_bt).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The row's menu offers 15 entries, one of which is picked by id below.
        assertEquals(15, menu.getMenu().size());
        menu.getMenu().performIdentifierAction(R.id.language_id2, 0);
        // The condition never holds, so this only idles the loop for 600 ms; its false result is
        // ignored.
        AppHost.waitFor(() -> false, 600); // the text change is animated
        String shown = ((TextView) tab.view(R.id.instruct_content_tv)).getText().toString();
        // Choosing language_id2 must put the Japanese target into the template text and drop the
        // English one.
        assertTrue(shown, shown.contains("<日语>须译为") && !shown.contains("英语"));
        AppHost.screen(tab.main, "assist_translation");
    }

    @Test
    public void copyInput() throws Exception {
        tab = AssistTab.open(false, 0, 0);
        EditText ed = tab.view(R.id.user_input_ed);
        // The surrounding spaces must be trimmed from the copied text, and the input cleared
        // afterwards.
        ed.setText("  复制这段话 ");
        tab.click(R.id.cut_bt);
        assertEquals("复制这段话", ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("文字已复制到剪切板", AppHost.lastToast());
        assertEquals("", tab.input());

        File doc = new File(tab.main.getFilesDir(), "合同.docx");
        // Any bytes do; the copy depends only on the file existing.
        Files.write(doc.toPath(), new byte[]{1, 2, 3});
        ed.setText(doc.getPath());
        tab.click(R.id.cut_bt);
        ClipData.Item item = ReApp.clipboard.getPrimaryClip().getItemAt(0);
        // An existing path is copied as a content URI whose file name is percent-encoded UTF-8.
        assertEquals("content://com.selvenex.crosscursor.sample.fileprovider/files/%E5%90%88%E5%90%8C.docx", item.getUri().toString());
        assertEquals("文件已复制到剪切板", AppHost.lastToast());

        // A path to a missing file shows a toast and leaves the input as typed.
        ed.setText(doc.getPath() + ".pdf");
        tab.click(R.id.cut_bt);
        assertEquals("目标文件不存在", AppHost.lastToast());
        assertEquals(doc.getPath() + ".pdf", tab.input());
    }

    @Test
    public void previewOfPathInKnowledgeMode() throws Exception {
        tab = AssistTab.open(false, 0, 0);
        ListView lsv = tab.view(R.id.instruct_lsv);
        // Row 1 is knowledge mode, the only mode where the preview appears.
        lsv.performItemClick(lsv.getChildAt(1), 1, 1);
        File doc = new File(tab.main.getFilesDir(), "docs/二〇二四年度法律顾问服务合同.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[]{1});
        EditText ed = tab.view(R.id.user_input_ed);
        ed.setText(doc.getPath());
        assertEquals(View.VISIBLE, tab.view(R.id.k_container).getVisibility());
        assertEquals(View.VISIBLE, tab.view(R.id.kd_img).getVisibility());
        TextView name = tab.view(R.id.knowledge_content_tv);
        // The name label shows the path's last 20 characters.
        assertEquals(doc.getPath().substring(doc.getPath().length() - 20), name.getText().toString());
        name.performClick();
        // The view intent is read from the application's shadow, not the main activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.selvenex.crosscursor.sample.fileprovider/files/docs/"
                + "%E4%BA%8C%E3%80%87%E4%BA%8C%E5%9B%9B%E5%B9%B4%E5%BA%A6%E6%B3%95%E5%BE%8B%E9%A1%BE%E9%97%AE%E6%9C%8D%E5%8A%A1%E5%90%88%E5%90%8C.pdf",
                open.getData().toString());

        // An image path shows the image preview and hides the name label.
        File img = new File(tab.main.getFilesDir(), "照片.png");
        Files.write(img.toPath(), new byte[]{1});
        ed.setText(img.getPath());
        assertEquals(View.VISIBLE, tab.view(R.id.ki_img).getVisibility());
        assertEquals(View.GONE, tab.view(R.id.knowledge_content_tv).getVisibility());
        // Text that is not a path hides the whole preview container.
        ed.setText("不是路径");
        assertEquals(View.GONE, tab.view(R.id.k_container).getVisibility());
        ed.setText(doc.getPath());
        lsv.performItemClick(lsv.getChildAt(2), 2, 2); // other modes show no preview
        AppHost.idle();
        assertEquals(View.GONE, tab.view(R.id.k_container).getVisibility());
    }

    @Test
    public void shortcuts() {
        // An account with VIP, unlike vipGate's, so each shortcut starts its activity.
        tab = AssistTab.open(true, 0, 0);
        tab.click(R.id.add_instruct_short_bt);
        assertEquals(AddInstructTemplate.class.getName(), started());
        tab.click(R.id.add_knowledge_short_bt);
        assertEquals(AddKnowledge.class.getName(), started());
        tab.click(R.id.im_history_short_bt);
        assertEquals(IMHistoryActivity.class.getName(), started());
        tab.click(R.id.audio_trans_bt);
        assertEquals(WAVTranslation.class.getName(), started());
    }

    @Test
    public void cameraButtonsOpenOcrAndScan() {
        // The permissions are granted in advance, so the buttons go straight to the camera
        // activities; the starts are awaited.
        AssistTab.grant(Constant.ocr_scan_permissions);
        tab = AssistTab.open(true, 0, 0);
        tab.click(R.id.oct_bt);
        String[] next = new String[1];
        // The one-slot array lets the lambda keep the popped name for the assertion that follows.
        assertTrue(AppHost.waitFor(() -> (next[0] = started()) != null, 10000));
        assertEquals(TakePhotoToOCR.class.getName(), next[0]);
        tab.click(R.id.scan_bt);
        assertTrue(AppHost.waitFor(() -> (next[0] = started()) != null, 10000));
        assertEquals(TakePhotoToScanByPose.class.getName(), next[0]);
    }

    @Test
    public void permissionAnswersReachTheTab() throws Exception {
        // Nothing is granted beforehand, so the scan button asks first; answerPermissions grants
        // and returns the names requested.
        tab = AssistTab.open(true, 0, 0);
        tab.click(R.id.scan_bt);
        assertArrayEquals(Constant.ocr_scan_permissions, tab.answerPermissions(true));
        String[] next = new String[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = started()) != null, 10000));
        assertEquals(TakePhotoToScanByPose.class.getName(), next[0]);

        // Holding the talk button asks only for audio recording, and denying it must produce the
        // toast.
        AppHost.touch(tab.view(R.id.asr_bt), MotionEvent.ACTION_DOWN, 1000);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, tab.answerPermissions(false));
        assertEquals("权限被拒绝，无法使用语音转文字功能", AppHost.lastToast());
    }

    @Test
    public void vipGate() {
        // Every permission and overlay drawing are granted, so only the VIP check can block the
        // features.
        AssistTab.grant(Constant.ocr_scan_permissions);
        AssistTab.grant(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        tab = AssistTab.open(false, 0, 0);
        // Each of these buttons must toast and start no activity.
        for (int id : new int[]{R.id.oct_bt, R.id.img_bt, R.id.scan_bt, R.id.doc_bt, R.id.audio_trans_bt}) {
            // Reset so lastToast reflects only this click.
            ShadowToast.reset();
            tab.click(id);
            assertEquals("VIP功能已停用", AppHost.lastToast());
            assertNull(started());
        }
        ShadowToast.reset();
        AppHost.touch(tab.view(R.id.asr_bt), MotionEvent.ACTION_DOWN, 1000);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        // The talk tip must stay hidden when the gate blocks recording.
        assertEquals(View.GONE, tab.view(R.id.asr_action_tip_tv).getVisibility());
        ShadowToast.reset();
        SwitchButton assistant = tab.view(R.id.switch_bt2);
        // Turning the assistant switch on must be undone, leave the background flag false and
        // start no service.
        assistant.setChecked(true);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        assertTrue(!assistant.isChecked() && !ReApp.isServiceBackground);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
