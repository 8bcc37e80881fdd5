/*
 * Shows a binary mask as a coloured overlay: pure white pixels become half-transparent blue, and
 * pure black pixels become fully transparent. On each draw the view rebuilds a full-size ARGB
 * bitmap from the mask pixel by pixel. It then stretches that bitmap to the view's size and draws
 * it at the top-left corner. `setBinMaskBitmap` stores the mask and asks for a redraw; while the
 * mask is null, nothing is drawn.
 */
package com.selvenex.crosscursor.Widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaskedImageView4Debug extends View {

    private Bitmap binMaskBitmap;  // 透明区域的二值图
    private Paint paint;

    public MaskedImageView4Debug(Context context) {
        super(context);
        init();
    }

    public MaskedImageView4Debug(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedImageView4Debug(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * The view keeps a reference to the caller's bitmap rather than a copy. Later changes to that
     * bitmap show up on the next redraw.
     */
    public void setBinMaskBitmap(Bitmap binMaskBitmap) {
        this.binMaskBitmap = binMaskBitmap;
        invalidate();  // 触发绘制
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no mask set, only the base View drawing happens.
        if (binMaskBitmap != null) {
            // 获取 binMaskBitmap 的宽高
            int bitmapWidth = binMaskBitmap.getWidth();
            int bitmapHeight = binMaskBitmap.getHeight();
            // 获取 View 的宽高
            int viewWidth = getWidth();
            // X and Y are scaled separately, so the aspect ratio is not kept. A 100x50 mask in a
            // 400x400 view is scaled 4x across and 8x down.
            int viewHeight = getHeight();
            // 初始化一个新的 Paint
            Paint bitmapPaint = new Paint();
            // 设置为抗锯齿
            bitmapPaint.setAntiAlias(true);
            // 设置为过滤位图
            bitmapPaint.setFilterBitmap(true);
            // 创建一个新的 Bitmap 用于绘制透明区域
            Bitmap maskedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // 遍历二值图的所有像素点
            for (int y = 0; y < bitmapHeight; y++) {
                // Pixel values are compared exactly, so only opaque pure black or white are
                // recoloured. Other values, such as grey from anti-aliasing, keep the initial
                // value of the new bitmap. The loop makes width x height reads on every draw, for
                // example 307,200 for a 640x480 mask.
                for (int x = 0; x < bitmapWidth; x++) {
                    // 获取二值图中的颜色
                    int pixel = binMaskBitmap.getPixel(x, y);
                    // 如果是黑底
                    if (pixel == Color.BLACK) {
                        // 透明色
                        maskedBitmap.setPixel(x, y, 0);
                    // 如果是白底
                    } else if (pixel == Color.WHITE) {
                        // 半透明蓝色
                        maskedBitmap.setPixel(x, y, Color.parseColor("#800000FF"));
                    }
                }
            }
            // 根据原始图像的宽高和 View 的宽高创建一个矩阵
            Matrix matrix = new Matrix();
            // 按比例缩放这个矩阵
            matrix.postScale((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
            // 应用这个矩阵
            maskedBitmap = Bitmap.createBitmap(maskedBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            // 保存画布状态
            canvas.save();
            // 绘制新的 Bitmap
            canvas.drawBitmap(maskedBitmap, 0, 0, bitmapPaint);
            // 恢复画布状态
            canvas.restore();
        }
    }

}
