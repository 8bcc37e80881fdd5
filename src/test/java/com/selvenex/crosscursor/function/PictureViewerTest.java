package com.selvenex.crosscursor.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.OCR.ChooseOCRResults;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.settings.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** The image viewer (X4): a feedback picture opened full screen, read by OCR, sent to the PC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PictureViewerTest {

    private static final String PWD = "pw-viewer";

    @Test
    public void feedbackPictureOcrThenSendToPc() throws Exception {
        String phone = Account.newPhone();
        Account.register(phone, PWD);
        TestHooks.grantTokens(phone, 0, 20480);
        Activity setting = Account.settings(phone, PWD);
        setting.findViewById(R.id.feedback_bt).performClick();
        Activity fb = AppHost.next(setting);
        fb.findViewById(R.id.bug_img_bt).performClick();
        Account.grantAsked(fb);
        Account.pick(fb, Account.picture("ocr.png", "CrossCursor 2024"));
        ((LinearLayout) fb.findViewById(R.id.bug_img_ls_view)).getChildAt(0).findViewById(R.id.img).performClick();
        BrowsePictureActivity viewer = (BrowsePictureActivity) AppHost.next(fb);
        assertEquals(View.GONE, viewer.findViewById(R.id.img_num_tv).getVisibility());
        assertTrue(AppHost.waitFor(() -> viewer.getCurrentBitmap() != null, 10000));
        AppHost.screen(viewer, "picture_viewer");

        Account.pressToolbar(viewer, 0);
        Account.grantAsked(viewer);
        Account.pressToolbar(viewer, 0);
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(viewer).getNextStartedActivity()) != null
                && started[0].getComponent() != null, 60000));
        Intent results = started[0];
        assertEquals(ChooseOCRResults.class.getName(), results.getComponent().getClassName());
        assertTrue(results.getStringExtra("datas"), results.getStringExtra("datas").contains("CrossCursor"));
        assertEquals(640, results.getIntExtra("imageWidth", 0));

        Account.pressToolbar(viewer, 1);
        assertEquals("是否发送到PC", Account.dialogMessage());
        AppHost.press(AppHost.dialog(), "确认", true);
        assertTrue(AppHost.waitFor(() -> "PC端离线".equals(AppHost.lastToast()), 5000));

        // the user's PC comes on line: the picture goes to the bucket, its URL to the PC over IM
        TestHooks.imLogin(phone + "_pc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_pc_onlie, 10000));
        // the bucket lives as long as the server (the JVM): other tests may have sent pictures before
        JSONArray before = JSON.parseArray(TestHooks.bucketKeys("scanFileImgs/手机图像_"));
        Account.pressToolbar(viewer, 1);
        AppHost.press(AppHost.dialog(), "确认", true);
        assertTrue(AppHost.waitFor(() -> "已将图像发送至PC".equals(AppHost.lastToast()), 10000));
        JSONArray keys = JSON.parseArray(TestHooks.bucketKeys("scanFileImgs/手机图像_"));
        keys.removeAll(before);
        assertEquals(1, keys.size());
        assertTrue(TestHooks.imInbox(phone + "_pc").contains(Constant.BosScanFilePath + keys.getString(0).substring("scanFileImgs/".length())));
    }
}
