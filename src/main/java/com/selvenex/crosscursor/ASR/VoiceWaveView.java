/*
 * Draws one blue sine-wave stroke across the view, with an amplitude that tapers to zero at both
 * edges, and animates it as a flowing wave. play() runs a one-second scale-and-fade-in set; when
 * that set ends and the view is still active, it starts an endless animator that shifts the phase
 * and redraws on each frame. stop() fades the view out over half a second, then cancels the wave
 * animator and hides the view. The isAnimating flag turns repeated play() or stop() calls into
 * no-ops and keeps the wave from starting if stop() came during the intro.
 */
package com.selvenex.crosscursor.ASR;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

// 语音波形动画视图
public class VoiceWaveView extends View {
    private Paint wavePaint1;
    private Path wavePath1;
    private ValueAnimator waveAnimator;
    private AnimatorSet loadingAnimator;

    /**
     * Phase of the sine in radians; it only ever grows, by 0.05 on each animation update.
     */
    private float waveOffset = 0;
    /**
     * True between play() and stop(); it guards both methods and is read when the intro ends.
     */
    private boolean isAnimating = false;

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        wavePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint1.setColor(0xFF007AFF);
        wavePaint1.setStyle(Paint.Style.STROKE);
        wavePaint1.setStrokeWidth(4f);
        wavePath1 = new Path();

        // 波形动画
        setupWaveAnimation();
        // 加载动画（缩放+透明度）
        setupLoadingAnimation();
    }

    private void setupWaveAnimation() {
        // 波形流动动画
        waveAnimator = ValueAnimator.ofFloat(0, Float.MAX_VALUE);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new LinearInterpolator());
        // The animated value itself is never read, so each update is only a frame tick: the phase
        // step per frame is fixed at 0.05 rad, and the flow speed follows the frame rate rather
        // than the animator's duration.
        waveAnimator.addUpdateListener(animation -> {
            waveOffset += 0.05f;
            invalidate();
        });
    }

    private void setupLoadingAnimation() {
        // 缩放动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.5f, 1f);
        // 透明度动画
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

        // All three parts of the intro last 1000 ms, so the view grows from half size to full
        // while it fades in.
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);
        alpha.setDuration(1000);

        loadingAnimator = new AnimatorSet();
        loadingAnimator.playTogether(scaleX, scaleY, alpha);
        loadingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // 显示View
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 加载动画结束后自动播放波形
                if (isAnimating) {
                    // Starts only if the flag is still set, because stop() may have run while the
                    // intro was playing.
                    waveAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    public void play() {
        if (!isAnimating) {
            isAnimating = true;
            setVisibility(VISIBLE);
            loadingAnimator.start();
        }
    }

    public void stop() {
        if (isAnimating) {
            // Cleared at once, before the fade finishes, so an intro that ends afterwards will not
            // start the wave.
            isAnimating = false;
            // 渐隐结束动画
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            fadeOut.setDuration(500);
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The wave keeps moving during the fade and is cancelled only after alpha
                    // reaches 0; GONE then removes the view from layout.
                    waveAnimator.cancel();
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            fadeOut.start();
        }
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centerY = height / 2;
        // Peak amplitude is a sixth of the height, so the curve stays within the middle third of
        // the view.
        float waveHeight = height / 6; // 振幅

        // 绘制流动正弦波
        wavePath1.reset();
        // Samples every 10 px and joins the points with straight segments, so when the width is
        // not a multiple of 10 the last point falls short of the right edge. Each y multiplies a
        // triangle envelope (0 at both edges, 1 at the centre) by one full sine period across the
        // width. Example: width 600, height 120, x 150 and offset 0 give envelope 0.5, amplitude
        // 20 × 0.5 = 10 and sin(π/2) = 1, so y = 60 + 10 = 70.
        for (float x = 0; x <= width; x += 10) {
            // 波形计算：x轴决定周期，waveOffset控制流动
            float y1 = (float) ((1 - Math.abs(x / width - 0.5f) * 2) * waveHeight *
                    Math.sin((x / width) * 2 * Math.PI + waveOffset)) + centerY;
            // The first sample starts the subpath; reset() above already dropped the previous
            // frame's points.
            if (x == 0) {
                wavePath1.moveTo(x, y1);
            } else {
                wavePath1.lineTo(x, y1);
            }
        }
        canvas.drawPath(wavePath1, wavePaint1);
    }
}
