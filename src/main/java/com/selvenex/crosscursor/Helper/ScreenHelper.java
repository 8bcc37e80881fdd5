package com.selvenex.crosscursor.Helper;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Static screen helpers: dp to pixels with the display's density, a bitmap of an activity's whole
 * window, and a rounded square cut from a bitmap (the magnifier of DocPicResize).
 */
public class ScreenHelper {

    /**
     * dp in pixels, rounded: 10 dp at density 3.0 gives 30.
     */
    public static int dp2px(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Draws the activity's decor view, status bar area included, so the bitmap is in screen
     * coordinates. A window not yet laid out gives a 1x1 bitmap.
     */
    public static Bitmap captureScreen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A size x size square of src centred on (centerX, centerY), with corners rounded by radius px
     * and transparent outside them. Near an edge the square is moved inwards so it stays inside
     * src; a src smaller than size gives the whole width or height.
     */
    public static Bitmap getRoundedRectBitmap(Bitmap src, int centerX, int centerY, int size, float radius) {
        int w = Math.min(size, src.getWidth());
        int h = Math.min(size, src.getHeight());
        int left = Math.max(0, Math.min(centerX - w / 2, src.getWidth() - w));
        int top = Math.max(0, Math.min(centerY - h / 2, src.getHeight() - h));
        Bitmap part = Bitmap.createBitmap(src, left, top, w, h);

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawBitmap(part, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
