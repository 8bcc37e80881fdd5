/*
 * Checks the phone–PC transfer history. A PC client, logged in as phone + "_pc", sends the phone a
 * text, a document URL and a picture URL through TestHooks. The phone then sends one text back
 * from the assist tab. Gallery is installed first as the media store provider, so the two received
 * files can be counted and their sizes checked. IMHistoryActivity then has to list the entries:
 * tapping the text copies it, the document opens in a viewer, and the picture opens in the picture
 * browser from its local copy.
 */
package com.selvenex.crosscursor.im;

import static com.selvenex.crosscursor.AppHost.all;
import static com.selvenex.crosscursor.AppHost.byText;
import static com.selvenex.crosscursor.AppHost.click;
import static com.selvenex.crosscursor.AppHost.clickText;
import static com.selvenex.crosscursor.AppHost.shownText;
import static com.selvenex.crosscursor.AppHost.waitToast;
import static com.selvenex.crosscursor.im.ImUi.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Function.IMHistoryActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import standin.server.TestHooks;

/** The phone-PC transfer history, opened from the assist tab's shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImHistoryTest {

    @Test
    public void transfersBothWaysAreListedAndTextIsCopied() throws Exception {
        // Installed before the main screen starts, so the media store inserts for received files
        // reach it.
        Gallery gallery = Gallery.install();
        String phone = newPhone();
        MainActivityV2 main = mainScreen(phone, "孙律师");
        TestHooks.imLogin(phone + "_pc");
        // The status light must be enabled, showing that the phone has seen the PC come online,
        // before anything is sent.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.pc_status_light).isEnabled(), 10000));
        // The count is taken as a baseline, so only this test's records are counted: three
        // received, then one sent.
        int before = IMHistoryHelper.getRecords().size();

        // from the PC: a text, a document and a photo (both saved to the shared storage)
        TestHooks.imSend(phone + "_pc", phone, "判决书第五页", -1);
        TestHooks.putBucketObject("wpsFiles/调解书.docx", "调解书".getBytes("UTF-8"));
        TestHooks.imSend(phone + "_pc", phone, Constant.BosWpsFilePath + "调解书.docx", -1);
        byte[] photo = Files.readAllBytes(picture("庭审照片.png").toPath());
        TestHooks.putBucketObject("scanFileImgs/庭审照片.png", photo);
        TestHooks.imSend(phone + "_pc", phone, Constant.BosScanFilePath + "庭审照片.png", -1);
        // Both the document and the photo must be entered in the media store and written with
        // content; the text saves no file.
        assertTrue(AppHost.waitFor(() -> IMHistoryHelper.getRecords().size() == before + 3
                && gallery.files().size() == 2 && gallery.files().stream().allMatch(f -> f.length() > 0), 10000));
        // The bucket copy is removed, so the picture browser can open the photo only from the
        // phone's saved copy, which the last assertion reads back.
        TestHooks.deleteBucketObject("scanFileImgs/庭审照片.png");

        // to the PC: text sent from the assist tab
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(1).select();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.user_input_ed)).setText("已收到，稍后回复");
        click(main.findViewById(R.id.send_bt));
        assertTrue(AppHost.waitFor(() -> dataLines(phone + "_pc").toJSONString().contains("已收到，稍后回复"), 10000));
        // The outgoing text is recorded as the fourth record, after the PC's client has received
        // it.
        assertTrue(AppHost.waitFor(() -> IMHistoryHelper.getRecords().size() == before + 4, 10000));

        click(main.findViewById(R.id.im_history_short_bt));
        IMHistoryActivity history = (IMHistoryActivity) waitNext(main);
        ListView lsv = history.findViewById(R.id.im_history_lsv);
        AppHost.idle();
        String shown = shownText(lsv);
        assertTrue(shown, shown.contains("判决书第五页") && shown.contains("调解书.docx") && shown.contains("已收到，稍后回复"));

        clickText(lsv, "判决书第五页", false);
        ClipboardManager cb = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("判决书第五页", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(waitToast("已复制到剪切板"));

        // the document opens in a viewer, the photo in the picture browser
        click((View) byText(lsv, "调解书.docx", false).getParent());
        Intent view = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());
        // Only the visible content image belongs to the picture row; the text rows hold it hidden.
        View photoIv = all(lsv, ImageView.class).stream().filter(v -> v.getId() == R.id.im_msg_content_iv && v.isShown()).findFirst().get();
        click(photoIv);
        Intent pictures = shadowOf(history).getNextStartedActivity();
        assertEquals(BrowsePictureActivity.class.getName(), pictures.getComponent().getClassName());
        List<String> paths = pictures.getStringArrayListExtra("img_paths");
        // The browser's path must hold the same bytes as the picture placed in the bucket, which
        // proves the downloaded copy is the one opened.
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(paths.get(0))));
    }
}
