package com.selvenex.crosscursor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.OCR.ChooseOCRResults;
import com.selvenex.crosscursor.OCR.TakePhotoToOCR;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.assist.AssistTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import javax.imageio.ImageIO;

import standin.server.TestHooks;

/**
 * OCR by camera (from the assist tab): the camera sees printed text, the screen
 * boxes the lines it reads, the user picks lines and they go back into the assist tab's input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowYuvImageJpeg.class)
public class OcrByCameraTest {
    private AssistTab tab;

    @After
    public void close() {
        Camera.off();
        if (tab != null) tab.close();
    }

    @Test
    public void linesReadByTheCameraArePickedIntoTheAssistInput() throws Exception {
        Camera.sees(Camera.text("民间借贷纠纷", "利息按年计算", "第三条违约责任"));
        AssistTab.grant(Constant.ocr_scan_permissions);
        tab = AssistTab.open(false, 0, 0);
        tab.click(R.id.oct_bt);
        assertEquals("VIP功能已停用", AppHost.lastToast());
        assertNull(shadowOf(tab.main).getNextStartedActivity());
        // membership bought: the server pushes purchase_suc and the app syncs the user again
        TestHooks.makeVip(tab.phone, 30);
        TestHooks.imPush(tab.phone, "购买成功", "会员已开通", "purchase_suc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_vip, 10000));

        tab.click(R.id.oct_bt);
        TakePhotoToOCR ocr = Camera.next(tab.main, 60000);
        Camera.opened(ocr);
        // the boxes of the lines read in a frame are drawn over the preview
        assertTrue(AppHost.waitFor(() -> Camera.shows(ocr.findViewById(R.id.ocr_view), 0xff9370db), 60000));
        AppHost.screen(ocr, "ocr-camera");
        ocr.findViewById(R.id.capture_bt).performClick();
        ChooseOCRResults choose = Camera.next(ocr, 5000);
        AppHost.screen(choose, "ocr-choose");

        // a tap on the second line's box (its middle at 228, 245 of the 960 x 1280 picture)
        View boxes = choose.findViewById(R.id.ocr_view_select);
        Camera.touch(boxes, MotionEvent.ACTION_DOWN, boxes.getWidth() * 228f / 960, boxes.getHeight() * 245f / 1280);
        EditText picked = choose.findViewById(R.id.current_choose_ed);
        assertEquals("利息按年计算", picked.getText().toString());
        choose.findViewById(R.id.back_res_bt).performClick();
        AppHost.idle();
        assertEquals("利息按年计算", tab.input());
        assertTrue(choose.isFinishing() && ocr.isFinishing());
    }

    @Test
    public void linesOfAGalleryPictureAreJoinedAndSentToThePc() throws Exception {
        Camera.sees(Camera.text());
        AssistTab.grant(Constant.ocr_scan_permissions);
        tab = AssistTab.open(true, 0, 0);
        tab.click(R.id.oct_bt);
        TakePhotoToOCR ocr = Camera.next(tab.main, 60000);
        Camera.opened(ocr);
        // a blank sheet in front of the camera: nothing to take on
        ocr.findViewById(R.id.capture_bt).performClick();
        assertEquals("当前画面没有提取到文字", AppHost.lastToast());
        assertNull(shadowOf(ocr).getNextStartedActivity());

        // nor in a blank picture from the gallery (the system's picker answers with its file)
        ocr.findViewById(R.id.choose_img_bt).performClick();
        File blank = File.createTempFile("gallery", ".png");
        ImageIO.write(Camera.text(), "png", blank);
        shadowOf(ocr).receiveResult(shadowOf(ocr).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
        assertEquals("未能从选取图像中提取到文字内容", AppHost.lastToast());
        assertNull(shadowOf(ocr).getNextStartedActivity());

        // a picture with text
        ocr.findViewById(R.id.choose_img_bt).performClick();
        Intent pick = shadowOf(ocr).getNextStartedActivity();
        File picture = File.createTempFile("gallery", ".png");
        ImageIO.write(Camera.text("民间借贷纠纷", "利息按年计算", "第三条违约责任"), "png", picture);
        shadowOf(ocr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ChooseOCRResults choose = Camera.next(ocr, 60000);

        // the toolbar's first button shows the lines as a list, where a click inserts one
        LinearLayout toolbar = choose.tool_bar_lay;
        toolbar.getChildAt(0).performClick();
        AppHost.idle();
        RecyclerView list = choose.findViewById(R.id.ocr_res_lsv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, choose.findViewById(R.id.ocr_view_select).getVisibility());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        EditText picked = choose.findViewById(R.id.current_choose_ed);
        assertEquals("第三条违约责任", picked.getText().toString());
        // the second takes every line, joined
        toolbar.getChildAt(1).performClick();
        assertEquals("民间借贷纠纷利息按年计算第三条违约责任", picked.getText().toString());
        // deleted; taken again and copied (the box is emptied)
        choose.findViewById(R.id.delete_bt).performClick();
        assertEquals("", picked.getText().toString());
        toolbar.getChildAt(1).performClick();
        choose.findViewById(R.id.copy_bt).performClick();
        assertEquals("已复制到剪切板", AppHost.lastToast());
        assertEquals("民间借贷纠纷利息按年计算第三条违约责任", ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("", picked.getText().toString());
        toolbar.getChildAt(1).performClick();

        // to the PC: not while it is off line (the text stays), then as an IM message
        choose.findViewById(R.id.send_directly_bt).performClick();
        assertEquals("PC端离线", AppHost.lastToast());
        assertEquals("民间借贷纠纷利息按年计算第三条违约责任", picked.getText().toString());
        TestHooks.imLogin(tab.phone + "_pc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_pc_onlie, 10000));
        choose.findViewById(R.id.send_directly_bt).performClick();
        assertTrue(AppHost.waitFor(() -> TestHooks.imInbox(tab.phone + "_pc").contains("民间借贷纠纷利息按年计算第三条违约责任"), 10000));
        assertTrue(AppHost.waitFor(() -> "内容已发送至PC端".equals(AppHost.lastToast()), 10000));
        assertEquals("", picked.getText().toString());

        // the phone's link closed by the server, the PC still shown on line: the send fails plainly and the text stays
        TestHooks.imKickout(tab.phone, 3, "服务器维护");
        toolbar.getChildAt(1).performClick();
        choose.findViewById(R.id.send_directly_bt).performClick();
        assertTrue(AppHost.waitFor(() -> "发送失败，请检查IM连接".equals(AppHost.lastToast()), 10000));
        assertEquals("民间借贷纠纷利息按年计算第三条违约责任", picked.getText().toString());
    }
}
