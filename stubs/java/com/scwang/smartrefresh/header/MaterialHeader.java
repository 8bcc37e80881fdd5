/*
 * Stands in for com.scwang.smartrefresh.header.MaterialHeader (SmartRefreshLayout 1.x), which no
 * registry serves. A plain View drawn in code: a white disc with an arc that grows as the content
 * is pulled down, spins while refreshing (its colour stepping through setColorSchemeColors' colours
 * at each turn) and closes as the refresh ends. It moves in with the content (SpinnerStyle.Translate).
 */
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class MaterialHeader extends View implements RefreshHeader {

    private static final long TURN_MS = 1000;

    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private int[] mColors = {0xFF0099CC};
    private float mPercent;
    private boolean mSpinning;
    private long mSpinStart;

    public MaterialHeader(Context context) {
        super(context);
        mDiscPaint.setColor(0xFFFAFAFA);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(dp(1));
        mRimPaint.setColor(0x22000000);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(dp(3));
    }

    /** The colours of the spinning arc, one turn each. */
    public MaterialHeader setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) mColors = colors.clone();
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), dp(64));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPercent <= 0 && !mSpinning) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = dp(18);
        canvas.drawCircle(cx, cy, r, mDiscPaint);
        canvas.drawCircle(cx, cy, r, mRimPaint);
        float ar = r - dp(7);
        mArcRect.set(cx - ar, cy - ar, cx + ar, cy + ar);
        if (mSpinning) {
            long t = SystemClock.uptimeMillis() - mSpinStart;
            mArcPaint.setColor(mColors[(int) ((t / TURN_MS) % mColors.length)]);
            float turn = (t % TURN_MS) / (float) TURN_MS;
            // the arc grows and shrinks once a turn while it goes round
            float sweep = 30 + 240 * (float) Math.abs(Math.sin(Math.PI * turn));
            canvas.drawArc(mArcRect, 360 * turn - 90, sweep, false, mArcPaint);
            postInvalidateOnAnimation();
        } else {
            mArcPaint.setColor(mColors[0]);
            float p = Math.min(1f, mPercent);
            canvas.drawArc(mArcRect, -90 + 180 * p, 270 * p, false, mArcPaint);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.Translate;
    }

    @Override
    public void onMoving(float percent) {
        if (percent != mPercent) {
            mPercent = percent;
            invalidate();
        }
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        boolean spin = newState == RefreshState.Refreshing;
        if (spin && !mSpinning) mSpinStart = SystemClock.uptimeMillis();
        mSpinning = spin;
        invalidate();
    }

    @Override
    public void onFinish(RefreshLayout refreshLayout, boolean success) {
        mSpinning = false;
        invalidate();
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
