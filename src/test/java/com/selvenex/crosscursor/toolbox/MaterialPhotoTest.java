package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.EditText;

import androidx.camera.core.FileCamera;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.camera.ShadowYuvImageJpeg;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/** Sequential material photography: named by the text the camera reads, taken in order, deleted, saved as a ZIP of a PDF a group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class MaterialPhotoTest {


    /** The camera sees a white sheet with the lines of text on it. */
    private static void cameraSees(String... lines) throws Exception {
        BufferedImage img = new BufferedImage(960, 1280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 960, 1280);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("WenQuanYi Micro Hei", Font.PLAIN, 36));
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 120, 200 + 58 * i);
        g.dispose();
        File png = File.createTempFile("material", ".png");
        png.deleteOnExit();
        ImageIO.write(img, "png", png);
        System.setProperty(FileCamera.IMAGE_PROPERTY, png.getPath());
    }

    private static void answer(String button, String typed) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        if (typed != null) AppHost.all(d.getWindow().getDecorView(), EditText.class).get(0).setText(typed);
        AppHost.press(d, button, false);
    }

    /** The screen with its camera on a loan contract, once it has read the contract's name. */
    private static Activity openOnTheContract() throws Exception {
        cameraSees("借款合同", "出借人张三", "借款人李四");
        // the OCR model and OpenCV are loaded once a run, by the assist tab's OCR and scan; this screen does not load them
        Activity a = Tools.openAfterOcrAndScan(R.id.file_material_sequence_shoot_bt);
        // the preview surface comes once the screen is drawn (under Robolectric it never is): the camera starts
        TextureView tv = a.findViewById(R.id.texture_view);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.current_recommend_name_tv).equals("借款合同"), 60000));
        return a;
    }

    /** Saves all groups, confirmed, and returns the ZIPs in the documents folder once the screen has closed. */
    private static File[] saveAll(Activity a) {
        ((BaseActivity) a).tool_bar_lay.getChildAt(0).performClick();
        AppHost.idle();
        answer("确认", null);
        assertTrue(AppHost.waitFor(a::isFinishing, 60000));
        return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS),
                "CrossCursor").listFiles((d, n) -> n.endsWith(".zip"));
    }

    @Test
    public void photosAreNamedTakenDeletedAndSaved() throws Exception {
        Activity a = openOnTheContract();

        // a new group takes the name read; the first capture asks for the material's date
        AppHost.click(a.findViewById(R.id.intelligent_naming_bt));
        assertEquals("借款合同", AppHost.text(a, R.id.name_ed));
        assertEquals("_GroupID#0@", AppHost.text(a, R.id.serial_number_tv));
        AppHost.click(a.findViewById(R.id.capture_bt));
        answer("确定", "20240301");
        assertEquals("20240301", AppHost.text(a, R.id.time_ed));
        AppHost.click(a.findViewById(R.id.capture_bt));
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.serial_number_tv).equals("_GroupID#1@"), 20000));
        AppHost.click(a.findViewById(R.id.capture_bt));
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.serial_number_tv).equals("_GroupID#2@"), 20000));
        String shown = AppHost.text(a, R.id.img_num_tv);
        assertTrue(shown, shown.startsWith("2/2\n20240301_") && shown.endsWith("#1@借款合同.jpg"));

        // one photo can be deleted, the last cannot
        AppHost.click(a.findViewById(R.id.zip_bt));
        AppHost.click(a.findViewById(R.id.delete_img_bt));
        answer("确认", null);
        assertTrue(AppHost.text(a, R.id.img_num_tv).startsWith("1/1\n"));
        AppHost.click(a.findViewById(R.id.delete_img_bt));
        assertEquals("至少应该有一张图像", AppHost.lastToast());

        // a second group of two photos, then all saved: a PDF a group, packed in one ZIP
        AppHost.click(a.findViewById(R.id.intelligent_naming_bt));
        AppHost.click(a.findViewById(R.id.capture_bt));
        answer("确定", "20240315");
        AppHost.click(a.findViewById(R.id.capture_bt));
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.serial_number_tv).equals("_GroupID#1@"), 20000));
        AppHost.click(a.findViewById(R.id.capture_bt));
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.serial_number_tv).equals("_GroupID#2@"), 20000));
        File[] zips = saveAll(a);
        assertEquals("保存成功", AppHost.lastToast());
        assertEquals(1, zips.length);
        Map<String, Integer> pages = new TreeMap<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                try (PDDocument pdf = Loader.loadPDF(zip.getInputStream(e).readAllBytes())) {
                    pages.put(e.getName().substring(0, 8) + e.getName().substring(e.getName().indexOf('@')), pdf.getNumberOfPages());
                }
            }
        }
        assertEquals("{20240301@借款合同.pdf=1, 20240315@借款合同.pdf=2}", pages.toString());
    }

    /** A name typed with a "/" is saved with "_" in its place: the group's PDF and the ZIP are written. */
    @Test
    public void aNameWithASlashIsSaved() throws Exception {
        Activity a = openOnTheContract();
        AppHost.type(a, R.id.name_ed, "借款合同/补充");
        AppHost.click(a.findViewById(R.id.capture_bt));
        answer("确定", "20240301");
        AppHost.click(a.findViewById(R.id.capture_bt));
        assertTrue(AppHost.waitFor(() -> AppHost.text(a, R.id.serial_number_tv).equals("_GroupID#1@"), 20000));
        File[] zips = saveAll(a);
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName(), zips[0].getName().contains("@借款合同_补充"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            ZipEntry e = zip.entries().nextElement();
            assertTrue(e.getName(), e.getName().startsWith("20240301_") && e.getName().endsWith("@借款合同_补充.pdf"));
        }
    }
}
