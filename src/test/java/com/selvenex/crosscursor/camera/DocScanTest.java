package com.selvenex.crosscursor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.DocScan.DocPicResize;
import com.selvenex.crosscursor.DocScan.DocScanVr2;
import com.selvenex.crosscursor.DocScan.TakePhotoToScanByPose;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.assist.AssistTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import standin.server.TestHooks;

/**
 * Document and ID-card scan by camera (from the assist tab): what the
 * camera sees is set by hand (the stand-in detector finds no page), straightened, enhanced, then
 * saved and copied or sent to the PC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowYuvImageJpeg.class)
public class DocScanTest {
    /** A sheet at a slant in the 1080 x 1440 picture: top-left, top-right, bottom-right, bottom-left. */
    private static final int[] SHEET = {260, 300, 860, 360, 900, 1180, 200, 1120};
    /** An ID card, nearly straight. */
    private static final int[] CARD = {240, 520, 840, 540, 830, 920, 230, 900};
    private static final float[] WHOLE = {0, 0, 1080, 0, 1080, 1440, 0, 1440};
    /** A picture that is all sheet (a photo cropped to the card). */
    private static final int[] WHOLE_PICTURE = {0, 0, 1080, 0, 1080, 1440, 0, 1440};

    private AssistTab tab;

    @Before
    public void phone() {
        // the app places the crop handles below the status bar that a phone's screen has
        Camera.withStatusBar();
        AssistTab.grant(Constant.ocr_scan_permissions);
    }

    @After
    public void close() {
        Camera.off();
        if (tab != null) tab.close();
    }

    private TakePhotoToScanByPose scanScreen() {
        tab.click(R.id.scan_bt);
        TakePhotoToScanByPose scan = Camera.next(tab.main, 60000);
        Camera.opened(scan);
        return scan;
    }

    @Test
    public void aSheetIsCroppedByHandStraightenedEnhancedAndSaved() throws Exception {
        Camera.sees(Camera.page(SHEET));
        tab = AssistTab.open(false, 0, 0);
        tab.click(R.id.scan_bt);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        assertNull(shadowOf(tab.main).getNextStartedActivity());
        // membership bought: the server pushes purchase_suc and the app syncs the user again
        TestHooks.makeVip(tab.phone, 30);
        TestHooks.imPush(tab.phone, "购买成功", "会员已开通", "purchase_suc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_vip, 10000));
        TakePhotoToScanByPose scan = scanScreen();
        // the frames go through the detector, which finds no page: the edge shown is the frame's
        View edge = scan.findViewById(R.id.doc_edge_view);
        assertTrue(AppHost.waitFor(() -> {
            int top = Camera.drawn(edge).getPixel(edge.getWidth() / 2, 0);
            return Color.alpha(top) > 0 && Color.red(top) > Color.blue(top);
        }, 20000));
        scan.findViewById(R.id.capture_bt).performClick();
        // no page found: the crop starts as the whole photo, and the user drags each corner
        DocPicResize resize = Camera.next(scan, 10000);
        crop(resize, WHOLE, SHEET);
        AppHost.screen(resize, "scan-crop");
        resize.findViewById(R.id.continue_bt).performClick();
        DocScanVr2 result = Camera.next(resize, 10000);
        assertTrue(AppHost.waitFor(() -> result.pro_bar.getVisibility() == View.GONE, 60000));
        AppHost.screen(result, "scan-result");

        // straightened: as wide as the sheet's longer top or bottom edge, as high as its longer side
        Bitmap page = shown(result);
        assertEquals(703, page.getWidth(), 6);
        assertEquals(822, page.getHeight(), 6);
        // each rendering keeps the three lines dark; the enhanced ones whiten the grey sheet
        int[] modes = {R.id.mode1_bt, R.id.mode0_bt, R.id.mode2_bt, R.id.mode3_bt};
        for (int i = 0; i < modes.length; i++) {
            if (i > 0) {
                result.findViewById(modes[i]).performClick();
                assertTrue(AppHost.waitFor(() -> result.pro_bar.getVisibility() == View.GONE, 60000));
                page = shown(result);
            }
            int sheet = grey(page, 0.1f, 0.375f);
            String what = "mode " + i + " sheet " + sheet;
            if (modes[i] == R.id.mode0_bt) assertEquals(what, 200, sheet, 12);
            else assertTrue(what, sheet >= 235);
            for (float line : new float[]{0.25f, 0.5f, 0.75f}) {
                assertTrue(what + " line " + line, darkest(page, 0.5f, line - 0.04f, line + 0.04f) < 80);
            }
            if (modes[i] == R.id.mode0_bt || modes[i] == R.id.mode1_bt) {
                // the red seal stays red
                int seal = page.getPixel(Math.round(0.75f * page.getWidth()), Math.round(0.875f * page.getHeight()));
                assertTrue(what + " seal " + Integer.toHexString(seal),
                        Color.red(seal) > Color.green(seal) + 80 && Color.red(seal) > Color.blue(seal) + 80);
            }
        }

        result.findViewById(R.id.send_and_copy_bt).performClick();
        assertEquals("图像保存至本地并复制到剪切板", AppHost.lastToast());
        ClipData clip = ReApp.clipboard.getPrimaryClip();
        try (InputStream in = ReApp.c.getContentResolver().openInputStream(clip.getItemAt(0).getUri())) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            assertEquals(page.getWidth(), saved.getWidth());
            assertEquals(page.getHeight(), saved.getHeight());
        }
        assertTrue(result.isFinishing());
    }

    @Test
    public void bothSidesOfAnIdCardAreCombinedAndSentToThePc() throws Exception {
        Camera.sees(Camera.page(CARD));
        tab = AssistTab.open(true, 0, 102400);
        TestHooks.imLogin(tab.phone + "_pc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_pc_onlie, 10000));
        TakePhotoToScanByPose scan = scanScreen();
        scan.findViewById(R.id.id_card_scan_bt).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.img_id_guide0).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.golv).getVisibility());

        // the portrait side: cropped by hand, the crop handed back to the camera screen
        scan.findViewById(R.id.capture_bt).performClick();
        DocPicResize resize = Camera.next(scan, 10000);
        crop(resize, WHOLE, CARD);
        back(scan, resize);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.img_id_guide1).getVisibility());
        // the emblem side: again no card found, so again the whole photo to start from
        scan.findViewById(R.id.capture_bt).performClick();
        resize = Camera.next(scan, 10000);
        crop(resize, WHOLE, CARD);
        back(scan, resize);

        // both sides on one A4 page (1080 x 1920, straightened at most 1440 high)
        DocScanVr2 result = Camera.next(scan, 10000);
        assertTrue(AppHost.waitFor(() -> result.pro_bar.getVisibility() == View.GONE, 60000));
        AppHost.screen(result, "scan-idcard");
        assertEquals(810, shown(result).getWidth());
        assertEquals(1440, shown(result).getHeight());
        JSONArray before = JSON.parseArray(TestHooks.bucketKeys("scanFileImgs/扫描图像_"));
        result.findViewById(R.id.send_continue_bt).performClick();

        // uploaded to the bucket, its address sent to the PC
        String[] key = new String[1];
        assertTrue(AppHost.waitFor(() -> {
            for (Object k : JSON.parseArray(TestHooks.bucketKeys("scanFileImgs/扫描图像_"))) {
                if (!before.contains(k)) key[0] = (String) k;
            }
            return key[0] != null;
        }, 20000));
        assertTrue(AppHost.waitFor(() -> TestHooks.imInbox(tab.phone + "_pc").contains(Constant.BosScanFilePath + key[0].substring("scanFileImgs/".length())), 20000));
        assertTrue(AppHost.waitFor(() -> "已将图像发送至PC".equals(AppHost.lastToast()), 10000));
        byte[] sent = TestHooks.bucketObject(key[0]);
        Bitmap a4 = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(810, a4.getWidth());
        // the portrait side in rows 255..705 of 1920, the emblem side in rows 1215..1665, each the
        // card alone (light to its edges, with its lines), white between
        for (int top : new int[]{255, 1215}) {
            assertTrue(grey(a4, 0.3f, (top + 60) / 1920f) > 200);
            assertTrue(darkest(a4, 0.5f, top / 1920f, (top + 450) / 1920f) < 80);
        }
        assertTrue(darkest(a4, 0.5f, 760 / 1920f, 1160 / 1920f) > 200);
    }

    @Test
    public void picturesFromTheGallery() throws Exception {
        Camera.sees(Camera.page(SHEET));
        tab = AssistTab.open(true, 0, 0);
        TakePhotoToScanByPose scan = scanScreen();
        // a document: one picture; no page found, so the crop starts as the whole picture
        scan.tool_bar_lay.getChildAt(0).performClick();
        pick(scan, Camera.page(SHEET));
        DocPicResize resize = Camera.next(scan, 30000);
        crop(resize, WHOLE, SHEET);
        resize.findViewById(R.id.reset_bt).performClick();
        resize.findViewById(R.id.continue_bt).performClick();
        DocScanVr2 result = Camera.next(resize, 10000);
        assertTrue(AppHost.waitFor(() -> result.pro_bar.getVisibility() == View.GONE, 60000));
        assertEquals(1080, shown(result).getWidth());
        assertEquals(1440, shown(result).getHeight());
        // a quarter turn clockwise, and back
        Bitmap upright = shown(result);
        result.tool_bar_lay.getChildAt(0).performClick();
        Bitmap turned = shown(result);
        assertEquals(1440, turned.getWidth());
        for (int x = 0; x < 1080; x += 53) {
            for (int y = 0; y < 1440; y += 47) {
                assertEquals(grey(upright, x / 1079f, y / 1439f), grey(turned, (1439 - y) / 1439f, x / 1079f), 2);
            }
        }
        result.tool_bar_lay.getChildAt(1).performClick();
        assertEquals(grey(upright, 0.3f, 0.6f), grey(shown(result), 0.3f, 0.6f), 2);
        // no file transfer quota: nothing is sent
        result.findViewById(R.id.send_continue_bt).performClick();
        assertEquals("文件传输额度不足", AppHost.lastToast());

        // an ID card: its two sides as two pictures, in that order, each turned to lie flat
        scan.findViewById(R.id.id_card_scan_bt).performClick();
        scan.tool_bar_lay.getChildAt(0).performClick();
        BufferedImage side = Camera.page(WHOLE_PICTURE);
        pick(scan, side);
        assertEquals("请按 人像面→国徽面 的顺序选择两张照片", AppHost.lastToast());
        scan.tool_bar_lay.getChildAt(0).performClick();
        pick(scan, side, side);
        DocScanVr2 card = Camera.next(scan, 30000);
        assertTrue(AppHost.waitFor(() -> card.pro_bar.getVisibility() == View.GONE, 60000));
        Bitmap a4 = shown(card);
        assertEquals(810, a4.getWidth());
        for (int top : new int[]{255, 1215}) {
            assertTrue(grey(a4, 0.3f, (top + 60) / 1920f) > 200);
            // the middle line, drawn across the upright picture, runs down the turned one
            assertTrue(darkest(a4, 0.5f, (top + 150) / 1920f, (top + 300) / 1920f) < 80);
        }
        card.findViewById(R.id.close_bt).performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void withoutTheManualCropThePhotoIsEnhancedAtOnce() throws Exception {
        Camera.sees(Camera.page(SHEET));
        tab = AssistTab.open(true, 0, 0);
        TakePhotoToScanByPose scan = scanScreen();
        scan.findViewById(R.id.resize_pic_switch).performClick();
        scan.findViewById(R.id.capture_bt).performClick();
        // no crop screen; no page found, so the whole photo is taken
        DocScanVr2 result = Camera.next(scan, 10000);
        assertTrue(AppHost.waitFor(() -> result.pro_bar.getVisibility() == View.GONE, 60000));
        assertEquals(1080, shown(result).getWidth());
        assertEquals(1440, shown(result).getHeight());
    }

    /** The system's picker, opened by the screen, answers with these pictures. */
    private static void pick(android.app.Activity screen, BufferedImage... pictures) throws Exception {
        Intent asked = shadowOf(screen).getNextStartedActivity();
        ClipData picked = null;
        for (BufferedImage p : pictures) {
            File f = File.createTempFile("gallery", ".png");
            ImageIO.write(p, "png", f);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            if (picked == null) picked = new ClipData("picked", new String[]{"image/png"}, item);
            else picked.addItem(item);
        }
        Intent answer = new Intent().setData(picked.getItemAt(0).getUri());
        if (pictures.length > 1) answer.setClipData(picked);
        shadowOf(screen).receiveResult(asked, android.app.Activity.RESULT_OK, answer);
        AppHost.idle();
    }

    /** Drags the crop handles from the corners `from` to the corners `to` (pixels of the 1080 x 1440 photo). */
    private static void crop(DocPicResize resize, float[] from, int[] to) {
        ImageView photo = resize.findViewById(R.id.img4adjust);
        View handles = resize.findViewById(R.id.custom_view);
        float sx = photo.getWidth() / 1080f, sy = photo.getHeight() / 1440f;
        for (int i = 0; i < 4; i++) {
            Camera.drag(handles, from[2 * i] * sx, from[2 * i + 1] * sy, to[2 * i] * sx, to[2 * i + 1] * sy);
        }
    }

    /** The crop screen opened for a result answers the camera screen. */
    private static void back(TakePhotoToScanByPose scan, DocPicResize resize) {
        resize.findViewById(R.id.continue_bt).performClick();
        assertTrue(resize.isFinishing());
        shadowOf(scan).receiveResult(resize.getIntent(), shadowOf(resize).getResultCode(), shadowOf(resize).getResultIntent());
        AppHost.idle();
    }

    private static Bitmap shown(DocScanVr2 result) {
        return ((BitmapDrawable) ((ImageView) result.findViewById(R.id.doc_scan_view)).getDrawable()).getBitmap();
    }

    private static int grey(Bitmap b, float fx, float fy) {
        int c = b.getPixel(Math.round(fx * (b.getWidth() - 1)), Math.round(fy * (b.getHeight() - 1)));
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    /** The darkest grey on the vertical segment at x = fx from y = fy0 to fy1 (fractions of the size). */
    private static int darkest(Bitmap b, float fx, float fy0, float fy1) {
        int min = 255;
        for (int y = Math.round(fy0 * (b.getHeight() - 1)); y <= Math.round(fy1 * (b.getHeight() - 1)); y++) {
            min = Math.min(min, grey(b, fx, y / (float) (b.getHeight() - 1)));
        }
        return min;
    }
}
