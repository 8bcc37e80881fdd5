/*
 * Draws a closed yellow outline through four corners and animates it toward each new target shape.
 * Callers pass eight normalized values, an x,y pair per corner, each a fraction of the view's
 * size. startAnimationTo blends from the previous target to the new one over 300 ms and writes
 * pixel positions into currentCoords, which onDraw strokes. Targets that arrive during an
 * animation wait in a small queue. The end listener then starts the next one.
 */
package com.selvenex.crosscursor.DocScan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.LinkedList;
import java.util.Queue;

public class DocEdgeView extends View{

    /**
     * When this many targets are waiting, the oldest is dropped so only recent targets get played.
     */
    private static final int MAX_QUEUE_SIZE = 5;
    /**
     * Mean absolute difference per value below which an incoming target counts as a repeat of the
     * newest queued one.
     */
    private static final float MERGE_THRESHOLD = 0.01f; // 可根据实际需要调整
    private Paint borderPaint;
    /**
     * Stays zero until the first animation frame, so before then onDraw strokes a path collapsed
     * at the origin.
     */
    private final float[] currentCoords = new float[8]; // 当前显示的四个点（屏幕坐标）
    private final float[] startCoords = new float[8];
    /**
     * Last requested target in normalized units; it becomes the start of the next animation.
     * Because it starts at zero, the first outline grows out of the top-left corner.
     */
    private final float[] endCoords = new float[8];

    private boolean isAnimating = false;
    private final Queue<float[]> pendingQueue = new LinkedList<>();
    private ValueAnimator currentAnimator = null;

    public DocEdgeView(Context context) {
        super(context);
        init();
    }

    public DocEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocEdgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xCCFFD54F); // 半透明黄
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        path.moveTo(currentCoords[0], currentCoords[1]);
        path.lineTo(currentCoords[2], currentCoords[3]);
        path.lineTo(currentCoords[4], currentCoords[5]);
        path.lineTo(currentCoords[6], currentCoords[7]);
        path.close();

        canvas.drawPath(path, borderPaint);
    }

    public void updateDocEdgeView(float[] normalizedCoords) {
        if (normalizedCoords == null || normalizedCoords.length != 8) {
            normalizedCoords = new float[]{0, 0, 1, 0, 1, 1, 0, 1}; // 默认全屏四边形
        }

        // Copied so that later writes to the caller's array cannot change a queued or running
        // target.
        float[] incomingCoords = normalizedCoords.clone(); // 防止引用问题

        if (isAnimating) {
            // 若与队尾或最后目标足够相似，丢弃
            if (!pendingQueue.isEmpty() && isSimilar(((LinkedList<float[]>) pendingQueue).getLast(), incomingCoords)) {
                return;
            }

            // 控制队列容量
            if (pendingQueue.size() >= MAX_QUEUE_SIZE) {
                // For example, with five already waiting, a sixth arrival evicts the first.
                pendingQueue.poll(); // 移除最旧的动画任务
            }
            pendingQueue.offer(incomingCoords);
        } else {
            startAnimationTo(incomingCoords);
        }
    }



    private void startAnimationTo(float[] targetCoords) {
        // Size is read once, and every frame of this animation scales by it even if the view is
        // resized meanwhile.
        int width = getWidth();
        int height = getHeight();

        // 保存起点坐标为当前显示位置
        System.arraycopy(endCoords, 0, startCoords, 0, 8);

        // 设置目标坐标（新的四边形）
        System.arraycopy(targetCoords, 0, endCoords, 0, 8);

        isAnimating = true;

        if (currentAnimator != null) {
            post(() -> currentAnimator.cancel());
        }

        currentAnimator = ValueAnimator.ofFloat(0f, 1f);
        currentAnimator.setDuration(300); // 平滑动画耗时
        currentAnimator.setInterpolator(new DecelerateInterpolator());

        currentAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();

            for (int i = 0; i < 8; i++) {
                float start = startCoords[i];
                float end = endCoords[i];
                // Example: start 0.2, end 0.6 and fraction 0.5 give 0.4, which is 400 px on a 1000
                // px wide view.
                float value = start + (end - start) * fraction;

                // 缩放归一化值到真实坐标
                currentCoords[i] = value * (i % 2 == 0 ? width : height);
            }

            invalidate();
        });

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before polling so that startAnimationTo can set it again for the next
                // target. With an empty queue the outline rests on the last target.
                isAnimating = false;

                // 从队列中取出下一个任务执行
                if (!pendingQueue.isEmpty()) {
                    float[] next = pendingQueue.poll();
                    startAnimationTo(next);
                }
            }
        });

        // Posted, so the animator starts on the UI thread after this call has returned.
        post(() -> currentAnimator.start());
    }

    private boolean isSimilar(float[] a, float[] b) {
        float threshold = MERGE_THRESHOLD;
        float diffSum = 0;
        for (int i = 0; i < 8; i++) {
            diffSum += Math.abs(a[i] - b[i]);
        }
        // Example: every value off by 0.005 gives a sum of 0.04 and a mean of 0.005, which is
        // below 0.01, so the two count as similar.
        return diffSum / 8 < threshold;
    }

}
