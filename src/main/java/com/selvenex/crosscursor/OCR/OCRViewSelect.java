/*
 * Static, tappable overlay of OCR results used to pick text. setOcrResults stores the results and
 * the image size. onDraw scales each polygon to the view size read on the first draw, gives the
 * selected polygon a darker border, and writes each label inside its box's bounding rectangle. A
 * touch-down hit-tests the polygons in list order, marks the first one that contains the point as
 * selected, and passes its label to the listener.
 */
package com.selvenex.crosscursor.OCR;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.selvenex.crosscursor.Interface.OnOcrResultSelectListener;

import java.util.List;

public class OCRViewSelect extends View {
    private List<OcrResultModel> ocrResLs;
    private float imageWidth = 1080;  // 根据实际图像宽度调整
    private float imageHeight = 1920; // 根据实际图像高度调整
    /**
     * Read once, on the first draw that has results, and then reused for both drawing and hit
     * testing.
     */
    private int viewWidth;  // 当前视图宽度（自动获取）
    private int viewHeight;
    private OnOcrResultSelectListener onOcrResultSelectedListener;
    private final Paint borderPaint; // 默认的边框画笔
    private final Paint fillPaint;   // 默认的填充画笔
    private final Paint textPaint;   // 文字画笔
    /**
     * Compared by reference with the list items to choose the border colour.
     */
    private OcrResultModel selectedOcrResult; // 当前选中的 OCR 结果

    public OCRViewSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#D0A9F5"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(40);

        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(50, 0, 0, 0));
    }

    public void setOcrResults(List<OcrResultModel> results,float width,float height) {
        this.ocrResLs = results;
        imageWidth = width;
        imageHeight = height;
        invalidate(); // 重绘视图
    }

    public void setOnOcrResultSelectedListener(OnOcrResultSelectListener listener) {
        this.onOcrResultSelectedListener = listener;
    }

    /**
     * Set to false once the view size has been read.
     */
    private boolean is_first = true;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (ocrResLs == null) return;

        if (is_first) {
            is_first = false;
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        for (OcrResultModel ocrResult : ocrResLs) {
            List<Point> points = ocrResult.getPoints();
            if (points == null || points.size() < 4) continue;

            Path path = new Path();
            Point firstPoint = points.get(0);
            // Uses the same proportional mapping as hit testing, kept in float so nothing is
            // rounded.
            path.moveTo(firstPoint.x / imageWidth * viewWidth, firstPoint.y / imageHeight * viewHeight);

            for (int i = 1; i < points.size(); i++) {
                Point point = points.get(i);
                path.lineTo(point.x / imageWidth * viewWidth, point.y / imageHeight * viewHeight);
            }
            path.close();

            // The border colour is set for every item because all the boxes share one Paint.
            if (ocrResult == selectedOcrResult) {
                borderPaint.setColor(Color.parseColor("#9B7FE5"));
            }else {
                borderPaint.setColor(Color.parseColor("#D0A9F5"));
            }
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, borderPaint);

            // 绘制文字
            drawTextInBound(canvas, ocrResult);
        }
    }

    /**
     * Fits the label inside the box's bounding rectangle, with the text size set by whichever is
     * tighter: width per character or height.
     */
    private void drawTextInBound(Canvas canvas, OcrResultModel ocrResult) {
        String text = ocrResult.getLabel();
        if (text == null || text.isEmpty()) return;

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        for (Point point : ocrResult.getPoints()) {
            minX = Math.min(minX, point.x/imageWidth*viewWidth);
            minY = Math.min(minY, point.y/imageHeight*viewHeight);
            maxX = Math.max(maxX, point.x/imageWidth*viewWidth);
            maxY = Math.max(maxY, point.y/imageHeight*viewHeight);
        }

        // For example, a 200 x 50 box with a 4-character label gives min(197 / 4, 47) = 47 px
        // text.
        float boundWidth = maxX - minX;
        float boundHeight = maxY - minY;

        // 动态计算字体大小
        float textSize = Math.min((boundWidth - 3) / (float) text.length(), boundHeight - 3);

        // 设置画笔并绘制文字
        textPaint.setTextSize(textSize);
        // Starts 5 px in from the left edge; the baseline sits at mid height, so the glyphs fill
        // the upper half.
        float x = minX + 5;
        float y = minY + boundHeight / 2;

        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch-down is consumed, whether or not it hits a box, so the rest of that gesture
        // is also delivered to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();

            // When boxes overlap, the first match in list order wins.
            for (OcrResultModel ocrResult : ocrResLs) {
                List<Point> points = ocrResult.getPoints();
                if (isPointInPolygon(touchX, touchY, points)) {
                    selectedOcrResult = ocrResult;
                    invalidate(); // 重绘视图以更新选中状态

                    if (onOcrResultSelectedListener != null) {
                        String selectedText = selectedOcrResult.getLabel();
                        onOcrResultSelectedListener.onOcrResultSelected(selectedText);
                    }
                    break;
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Even-odd ray cast: counts the polygon edges that cross a horizontal ray running right from
     * the point, with j trailing i so the last corner links to the first. For example, a point
     * inside a rectangle crosses only the right edge, so the count is odd and the result is true.
     */
    private boolean isPointInPolygon(float x, float y, List<Point> points) {
        int n = points.size();
        boolean insideFlag = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = points.get(i).x/imageWidth*viewWidth;
            float yi = points.get(i).y/imageHeight*viewHeight;
            float xj = points.get(j).x/imageWidth*viewWidth;
            float yj = points.get(j).y/imageHeight*viewHeight;

            // The y test accepts only edges that straddle the ray, which also keeps yj - yi from
            // being zero in the division.
            boolean intersect = ((yi > y) != (yj > y)) &&
                    (x < (xj - xi) * (y - yi) / (yj - yi) + xi);
            if (intersect) insideFlag = !insideFlag;
        }
        return insideFlag;
    }


}
