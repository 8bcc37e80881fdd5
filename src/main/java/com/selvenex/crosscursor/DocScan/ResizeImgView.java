/*
 * Draws the crop shape for DocPicResize: a yellow outline through four corners with a ring-and-dot
 * marker on each corner. Corners arrive as pixels through updateView, which stores them and
 * schedules a redraw.
 */
package com.selvenex.crosscursor.DocScan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ResizeImgView extends View{

    private Paint borderPaint, dotFillPaint, dotStrokePaint, dotCenterPaint;

    /**
     * Corner pixel positions in the order given. They stay zero until the first update, so all
     * markers stack at the origin.
     */
    private final float[] currentCoords = new float[8];
    public ResizeImgView(Context context) {
        super(context);
        init();
    }

    public ResizeImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizeImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ResizeImgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xCCFFD54F); // 半透明黄
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);

        // 📍 圆形点
        dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotFillPaint.setColor(0xFFFFFFFF); // 白色填充
        dotFillPaint.setStyle(Paint.Style.FILL);

        dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotStrokePaint.setColor(0xFF1976D2);   // 外蓝圈
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(3);

        dotCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotCenterPaint.setColor(0xFF1976D2);   // 中心蓝点
        dotCenterPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        path.moveTo(currentCoords[0], currentCoords[1]);
        // Corners are joined in array order, so they must come in order around the shape; any
        // other order draws crossing edges.
        for (int i = 1; i < 4; i++) {
            path.lineTo(currentCoords[i * 2], currentCoords[i * 2 + 1]);
        }
        path.close();
        canvas.drawPath(path, borderPaint);


        // ✅ 在每个角绘制圆点
        for (int i = 0; i < 4; i++) {
            float x = currentCoords[i * 2];
            float y = currentCoords[i * 2 + 1];

            canvas.drawCircle(x, y, 18,  dotStrokePaint);   // 外层蓝圈
            canvas.drawCircle(x, y, 14, dotFillPaint);     // 中间白心
            canvas.drawCircle(x, y, 5, dotCenterPaint);    // 中心蓝点
        }

    }

    public void updateView(int[] rect_in_screen) {
        // Invalid input is ignored, and the previous corners stay drawn.
        if (rect_in_screen == null || rect_in_screen.length != 8) {
            return; // 数据无效
        }

        for (int i = 0; i < 8; i++) {
            // Ints are widened to float for drawing.
            currentCoords[i] = rect_in_screen[i];
        }

        invalidate(); // 自动触发一次 onDraw 重绘，不影响其他 UI
    }
}
