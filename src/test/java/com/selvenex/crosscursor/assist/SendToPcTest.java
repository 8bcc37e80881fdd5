/*
 * Checks sending from the assist tab to the paired PC: typed text through the send button, and a
 * gallery image and a document through pickers whose results Robolectric's shadow activity feeds
 * back. For files, the test takes the URL the PC received, turns it into a bucket key, reads and
 * then deletes that object through TestHooks, and compares its bytes. Tests that send files open
 * the tab with 10240 as its third argument; the one opened with 0 gets the insufficient-traffic
 * toast instead.
 */
package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.server.TestHooks;

/** Text, a gallery image and a document sent to the paired PC (bucket upload, then IM). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendToPcTest {
    private AssistTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void sendText() {
        tab = AssistTab.open(false, 0, 0);
        EditText ed = tab.view(R.id.user_input_ed);
        ed.setText("请看合同第三条");
        tab.click(R.id.send_bt);
        // The PC is not online yet, so sending shows the offline toast and leaves the text in the
        // field.
        assertEquals("PC端离线", AppHost.lastToast());
        assertEquals("请看合同第三条", tab.input());

        tab.pcOnline();
        tab.click(R.id.send_bt);
        // Once pcOnline is set, sending clears the field at once, while the success toast comes
        // later and has to be polled for.
        assertEquals("", tab.input());
        assertEquals("请看合同第三条", tab.pcReceived());
        assertTrue(AppHost.waitFor(() -> "已将文字发送至PC".equals(AppHost.lastToast()), 5000));
    }

    @Test
    public void sendPathInKnowledgeModeNeedsFlow() throws Exception {
        tab = AssistTab.open(false, 0, 0).pcOnline();
        ListView modes = tab.view(R.id.instruct_lsv);
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        File doc = new File(tab.main.getFilesDir(), "起诉状.docx");
        Files.write(doc.toPath(), new byte[]{1, 2});
        ((EditText) tab.view(R.id.user_input_ed)).setText(doc.getPath());
        tab.click(R.id.send_bt);
        assertEquals("文件传输流量不足", AppHost.lastToast());
    }

    @Test
    public void sendGalleryImage() throws Exception {
        AssistTab.grant(Constant.pickup_img_permissions);
        tab = AssistTab.open(true, 0, 10240).pcOnline();
        tab.click(R.id.img_bt);
        // Clicking the image button starts a GET_CONTENT picker, whose intent is captured so a
        // result can be returned to it.
        Intent pick = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(tab.main.getCacheDir(), "photo.jpg");
        // Random opaque pixels from a fixed seed: OR-ing in 0xFF000000 sets every alpha byte, and
        // seed 1 gives the same image on each run.
        int[] noise = new java.util.Random(1).ints(200 * 150).map(c -> c | 0xFF000000).toArray();
        Bitmap bmp = Bitmap.createBitmap(noise, 200, 150, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the photo's file URI as the picker's result; the test then reads the URL that
        // reached the PC.
        shadowOf(tab.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String url = tab.pcReceived();
        assertTrue(url, url.startsWith(Constant.BosScanFilePath + "手机图像_") && url.endsWith(".png"));
        // The key is the bucket folder plus whatever follows the public base path in the URL.
        String key = "scanFileImgs/" + url.substring(Constant.BosScanFilePath.length());
        byte[] stored = TestHooks.bucketObject(key);
        TestHooks.deleteBucketObject(key); // the bucket as other tests expect it
        // Even under a .png name the object holds JPEG data, whose first byte is 0xFF.
        assertEquals((byte) 0xFF, stored[0]); // the compressed JPEG
        assertTrue(AppHost.waitFor(() -> "已将图像发送至PC".equals(AppHost.lastToast()), 5000));
        // Sending the image adds to the launch's image traffic counter.
        assertTrue(ReApp.current_launch_img_flow_consume > 0);
    }

    @Test
    public void sendDocument() throws Exception {
        tab = AssistTab.open(true, 0, 10240).pcOnline();
        tab.click(R.id.doc_bt);
        Intent choose = shadowOf(tab.main).getNextStartedActivity();
        assertEquals(ChooseFileActivity.class.getName(), choose.getComponent().getClassName());
        File doc = new File(tab.main.getFilesDir(), "答辩状.docx");
        byte[] content = "答辩状".getBytes("UTF-8");
        Files.write(doc.toPath(), content);
        // The chooser's result carries the chosen path in the wps_file_path extra.
        shadowOf(tab.main).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("wps_file_path", doc.getPath()));
        String url = tab.pcReceived();
        assertTrue(url, url.startsWith(Constant.BosWpsFilePath + "手机文档_") && url.endsWith(".docx"));
        String key = "wpsFiles/" + url.substring(Constant.BosWpsFilePath.length());
        byte[] stored = TestHooks.bucketObject(key);
        TestHooks.deleteBucketObject(key); // the bucket as other tests expect it
        assertArrayEquals(content, stored);
        assertTrue(AppHost.waitFor(() -> "已将文档发送至PC".equals(AppHost.lastToast()), 5000));

        // a document removed before it was chosen
        tab.click(R.id.doc_bt);
        choose = shadowOf(tab.main).getNextStartedActivity();
        // A path whose file does not exist ends with the file-missing toast.
        shadowOf(tab.main).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("wps_file_path", new File(tab.main.getFilesDir(), "已删除.docx").getPath()));
        assertEquals("该地址的文件已不存在，请检查", AppHost.lastToast());
    }
}
