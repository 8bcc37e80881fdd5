/*
 * Animated overlay that draws OCR result polygons and morphs them from one set of results to the
 * next. updateOcrResults scales each result's points from image coordinates to the view size.
 * Unless an animation is running, it then starts a 300 ms tween from the polygons now drawn to the
 * new ones. Results that arrive mid-animation are queued, at most five, with the oldest dropped,
 * and each animation's end plays the next one. When the polygon count changes, the tween starts
 * from the targets, so the shapes jump into place. onDraw fills and outlines whatever the tween
 * has produced so far.
 */
package com.selvenex.crosscursor.OCR;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.baidu.ai.edge.core.ocr.OcrResultModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class OCRView extends View {
    private float imageWidth = 1080;  // 根据实际图像宽度调整
    private float imageHeight = 1920; // 根据实际图像高度调整

    private Paint borderPaint; // 默认的边框画笔
    private Paint fillPaint;   // 默认的填充画笔
    /**
     * Polygons drawn now, in view pixels; each animation rebuilds this list as fresh copies, and
     * the update listener moves those copies in place.
     */
    private List<List<Point>> currentPaths = new ArrayList<>();
    /**
     * Tween start and end in view pixels; index i of startPaths pairs with index i of endPaths.
     */
    private List<List<Point>> startPaths = new ArrayList<>();
    private List<List<Point>> endPaths = new ArrayList<>();
    /**
     * Results waiting for the running animation, in arrival order.
     */
    private final Queue<List<OcrResultModel>> pendingQueue = new LinkedList<>();
    private boolean isAnimating = false;
    private ValueAnimator currentAnimator;
    private static final int MAX_QUEUE_SIZE = 5;
    private static final float MERGE_THRESHOLD = 0.01f;

    public OCRView(Context context) {
        super(context);
        init();
    }

    public OCRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OCRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#9370DB"));
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#80A3A8D7"));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only the latest image size is kept, so a queued result is later scaled by whatever size is
     * current when it plays.
     */
    public void updateOcrResults(List<OcrResultModel> newResults, float width, float height) {
        if (newResults == null || newResults.isEmpty()) {
            return;  // 空队列不进入处理流程
        }

        this.imageWidth = width;
        this.imageHeight = height;

        if (isAnimating) {
            // When the queue is full, the oldest waiting result is dropped so the newest is kept;
            // with five waiting, a sixth evicts the first.
            if (pendingQueue.size() >= MAX_QUEUE_SIZE) {
                pendingQueue.poll();
            }
            pendingQueue.offer(newResults);
        } else {
            startAnimationTo(newResults);
        }
    }

    private void startAnimationTo(List<OcrResultModel> newResults) {
        isAnimating = true;
        int w = getWidth();
        int h = getHeight();

        // Starts from what is on screen now; the copies made below become the list that moves.
        startPaths = currentPaths;

        List<List<Point>> endPathsScaled = new ArrayList<>();
        for (OcrResultModel result : newResults) {
            // Results with fewer than four points are skipped, so endPaths can be shorter than
            // newResults.
            if (result.getPoints() == null || result.getPoints().size() < 4) continue;

            List<Point> path = new ArrayList<>();
            for (Point p : result.getPoints()) {
                // Maps image pixels to view pixels proportionally and truncates to int; for
                // example, x 540 in a 1080-wide image on a 720-wide view gives 360.
                int x = (int) (p.x / imageWidth * w);
                int y = (int) (p.y / imageHeight * h);
                path.add(new Point(x, y));
            }
            endPathsScaled.add(path);
        }
        this.endPaths = endPathsScaled;

        // With a different box count there is no one-to-one pairing, so the tween runs from the
        // targets to themselves and the new boxes appear at once.
        if (startPaths.size() != endPaths.size()) {
            startPaths = endPaths;
        }

        // Deep copies, so interpolation writes into fresh Points and never into startPaths or
        // endPaths.
        currentPaths = new ArrayList<>();
        for (List<Point> startPath : startPaths) {
            List<Point> copy = new ArrayList<>();
            for (Point p : startPath) {
                copy.add(new Point(p.x, p.y));
            }
            currentPaths.add(copy);
        }

        if (currentAnimator != null) {
            post(() -> currentAnimator.cancel());
        }

        currentAnimator = ValueAnimator.ofFloat(0f, 1f);
        currentAnimator.setDuration(300);
        currentAnimator.setInterpolator(new DecelerateInterpolator());

        // Blends each point linearly; at fraction 0.5, a corner moving from x 100 to x 200 is
        // drawn at 150. The decelerate interpolator makes the fraction rise quickly and then slow
        // down.
        currentAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();

            for (int i = 0; i < currentPaths.size(); i++) {
                List<Point> start = startPaths.get(i);
                List<Point> end = endPaths.get(i);
                List<Point> target = currentPaths.get(i);

                for (int j = 0; j < start.size(); j++) {
                    int x = (int) (start.get(j).x + (end.get(j).x - start.get(j).x) * fraction);
                    int y = (int) (start.get(j).y + (end.get(j).y - start.get(j).y) * fraction);
                    target.get(j).set(x, y);
                }
            }
            invalidate();
        });

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (!pendingQueue.isEmpty()) {
                    List<OcrResultModel> nextResults = pendingQueue.poll();
                    startAnimationTo(nextResults);
                }
            }
        });

        post(() -> currentAnimator.start());
    }

    /**
     * 判断两组结果是否足够相似
     */
    private boolean isSimilar(List<OcrResultModel> oldResults, List<OcrResultModel> newResults) {
        if (oldResults.size() != newResults.size()) return false;

        float totalDiff = 0;
        int count = 0;

        for (int i = 0; i < oldResults.size(); i++) {
            List<Point> oldPoints = oldResults.get(i).getPoints();
            List<Point> newPoints = newResults.get(i).getPoints();

            if (oldPoints == null || newPoints == null || oldPoints.size() != newPoints.size()) {
                return false;
            }

            for (int j = 0; j < oldPoints.size(); j++) {
                totalDiff += Math.abs(oldPoints.get(j).x - newPoints.get(j).x) +
                        Math.abs(oldPoints.get(j).y - newPoints.get(j).y);
                count++;
            }
        }

        float avgDiff = totalDiff / count;
        return avgDiff < imageWidth * MERGE_THRESHOLD;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paths with fewer than four points are skipped, which matches the filter applied when
        // scaling.
        for (List<Point> path : currentPaths) {
            if (path.size() < 4) continue;

            Path shapePath = new Path();
            shapePath.moveTo(path.get(0).x, path.get(0).y);

            for (int j = 1; j < path.size(); j++) {
                shapePath.lineTo(path.get(j).x, path.get(j).y);
            }
            // Joins the last corner back to the first.
            shapePath.close();

            // Fills first, then draws the outline on top.
            canvas.drawPath(shapePath, fillPaint);
            canvas.drawPath(shapePath, borderPaint);
        }
    }

}
