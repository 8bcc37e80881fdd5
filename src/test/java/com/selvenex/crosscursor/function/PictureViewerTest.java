package com.selvenex.crosscursor.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.OCR.ChooseOCRResults;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.settings.Account;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** The image viewer: a feedback picture opened full screen, read by OCR, sent to the PC; swiping between an event's pictures. */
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

        Intent results = ocrOfTheShownPicture(viewer);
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

    /** An event's three pictures from the '协作' tab: opened at the second, swiped to the first, to the third (a large photo) and back; OCR reads the one shown. */
    @Test
    public void swipeBetweenAnEventsPicturesThenOcr() throws Exception {
        String phone = Account.newPhone();
        Account.register(phone, PWD);
        String[] urls = new String[3];
        for (int i = 0; i < 2; i++) {
            String name = phone + "_" + i + ".png";
            TestHooks.putBucketObject("eventImg/" + name, Files.readAllBytes(Account.picture(name, i == 0 ? "Alpha 111" : "Omega 222").toPath()));
            urls[i] = Constant.EventImgPath + name;
        }
        Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        TestHooks.putBucketObject("eventImg/" + phone + "_2.png", png.toByteArray());
        urls[2] = Constant.EventImgPath + phone + "_2.png";
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        JSONObject ev = new JSONObject();
        ev.fluentPut("phone", phone).fluentPut("upper_phone", phone).fluentPut("upper_name", "张律师").fluentPut("content", "调解")
                .fluentPut("create_stp", System.currentTimeMillis()).fluentPut("imgs", JSON.toJSONString(urls))
                .fluentPut("end_stp", LocalDateTime.now().plusDays(3).format(f)).fluentPut("warning_stp", LocalDateTime.now().plusDays(2).format(f));
        TestHooks.putEvent(ev.toJSONString());
        Activity main = Account.mainScreen(phone, PWD);
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(2).select();
        AppHost.idle();
        main.findViewById(R.id.side_switch1).performClick();
        RecyclerView list = main.findViewById(R.id.event_lsv1);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        ViewGroup thumbs = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.event_img_container_lay);
        thumbs.getChildAt(1).findViewById(R.id.img).performClick();
        BrowsePictureActivity viewer = (BrowsePictureActivity) AppHost.next(main);
        TextView num = viewer.findViewById(R.id.img_num_tv);
        assertEquals("2/3", num.getText().toString());
        assertTrue(AppHost.waitFor(() -> viewer.getCurrentBitmap() != null, 10000));
        // all three pictures load (the pager keeps the pages beside the shown one), in whichever order they come
        AppHost.waitFor(() -> viewer.getLoadedBitmaps().size() == 3 && !viewer.getLoadedBitmaps().contains(null), 10000);

        View pager = viewer.findViewById(R.id.picvp);
        swipe(pager, false);
        assertEquals("1/3", num.getText().toString());
        swipe(pager, true);
        swipe(pager, true);
        assertEquals("3/3", num.getText().toString());
        assertTrue(AppHost.waitFor(() -> viewer.getCurrentBitmap() != null, 10000));
        // the photo is decoded no larger than the screen's longer side (2673 px), and the first page, now off the pager, lets its picture go
        assertTrue(String.valueOf(viewer.getCurrentBitmap().getWidth()), viewer.getCurrentBitmap().getWidth() <= 2673);
        assertNull(viewer.getLoadedBitmaps().get(0));
        swipe(pager, false);
        assertEquals("2/3", num.getText().toString());
        Intent results = ocrOfTheShownPicture(viewer);
        assertTrue(results.getStringExtra("datas"), results.getStringExtra("datas").contains("Omega"));
    }

    /** A finger drag across the pager: toward the next picture (right to left) or the previous one. */
    private static void swipe(View pager, boolean toNext) {
        float w = pager.getWidth(), y = pager.getHeight() / 2f, from = toNext ? w * 0.9f : w * 0.1f, to = toNext ? w * 0.1f : w * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // the two frames that end the settled scroll, which nothing draws here: the pages are laid out again
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar's OCR pressed (the storage permission granted when asked): the results screen it starts. */
    private static Intent ocrOfTheShownPicture(BrowsePictureActivity viewer) {
        Account.pressToolbar(viewer, 0);
        Account.grantAsked(viewer);
        Account.pressToolbar(viewer, 0);
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(viewer).getNextStartedActivity()) != null
                && started[0].getComponent() != null, 60000));
        return started[0];
    }
}
