/*
 * Draws a fixed 4-by-4 grid over whatever lies beneath it. Three vertical and three horizontal
 * white 1 px lines split the view at a quarter, a half and three quarters of each side. The view
 * draws nothing else, so the content behind it stays visible between the lines.
 */
package com.selvenex.crosscursor.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GridOverlayView extends View {

    private Paint paint;

    public GridOverlayView(Context context) {
        super(context);
        init();
    }

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // 绘制竖直线
        canvas.drawLine(width / 4f, 0, width / 4f, height, paint);
        // Positions scale with the current size; for a 400 px wide view, the vertical lines fall
        // at x = 100, 200 and 300.
        canvas.drawLine(width / 2f, 0, width / 2f, height, paint);
        canvas.drawLine(width * 3 / 4f, 0, width * 3 / 4f, height, paint);

        // 绘制水平线
        canvas.drawLine(0, height / 4f, width, height / 4f, paint);
        canvas.drawLine(0, height / 2f, width, height / 2f, paint);
        // `height * 3` is computed in int before the division by 4f. For a 600 px tall view this
        // gives 1800 / 4f = 450.
        canvas.drawLine(0, height * 3 / 4f, width, height * 3 / 4f, paint);
    }
}
