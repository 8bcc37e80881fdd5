/*
 * Stands in for com.haibin.calendarview.MonthView (the CalendarView library's month grid), which
 * no registry serves. A plain View that lays the shown month out as 6 rows of 7 days (Sunday
 * first, with the ends of the months before and after) and draws each day through the
 * subclass: onDrawSelected for the selected day (returning true lets the scheme marks be drawn
 * over it), onDrawScheme for a day that setSchemeDate marked, and onDrawText for the day's
 * number and lunar text. It gives the subclass the cell size (mItemWidth, mItemHeight), the text
 * base line within a cell (mTextBaseLine) and the paints below, and hands taps (select a day)
 * and horizontal swipes (next / previous month) to its CalendarView.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class MonthView extends View {

    static final int ROWS = 6;
    static final int COLUMNS = 7;

    /** Day number of a day of the shown month, of the months around it, and their lunar texts. */
    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mCurMonthLunarTextPaint = new Paint();
    protected Paint mOtherMonthLunarTextPaint = new Paint();
    /** Fill of the scheme marks: set to the day's scheme colour before onDrawScheme. */
    protected Paint mSchemePaint = new Paint();
    /** Fill of the selected day. */
    protected Paint mSelectedPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected Paint mSelectedLunarTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mCurDayLunarTextPaint = new Paint();

    /** Size of one day cell, in pixels. */
    protected int mItemWidth;
    protected int mItemHeight;
    /** Base line of a centred text line, from the top of a cell. */
    protected float mTextBaseLine;

    CalendarView mParent;
    final List<Calendar> mItems = new ArrayList<>();
    private final int mTouchSlop;
    private float mDownX, mDownY;

    public MonthView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float text = sp(15), lunar = sp(10);
        textPaint(mCurMonthTextPaint, 0xFF333333, text);
        textPaint(mOtherMonthTextPaint, 0xFFC8C8C8, text);
        textPaint(mCurMonthLunarTextPaint, 0xFF999999, lunar);
        textPaint(mOtherMonthLunarTextPaint, 0xFFDDDDDD, lunar);
        textPaint(mSchemeTextPaint, 0xFF333333, text);
        textPaint(mSelectTextPaint, Color.WHITE, text);
        textPaint(mSelectedLunarTextPaint, Color.WHITE, lunar);
        textPaint(mCurDayTextPaint, 0xFFE53935, text);
        textPaint(mCurDayLunarTextPaint, 0xFFE53935, lunar);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(0xFF13ACF0);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0xCC13ACF0);
    }

    /**
     * Draws the selected day's background.
     * @return true to draw the day's scheme marks over it as well
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    /** Draws the marks of a day that has schemes; mSchemePaint has the day's scheme colour. */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    /** Draws the day's texts. */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    /** Whether the day lies within the dates that the calendar allows. */
    protected final boolean isInRange(Calendar calendar) {
        return mParent == null || mParent.isInRange(calendar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = ROWS * (int) (56 * getResources().getDisplayMetrics().density);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = w / COLUMNS;
        mItemHeight = h / ROWS;
        Paint.FontMetrics m = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (m.ascent + m.descent) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItemWidth == 0 || mItemHeight == 0) return;
        Calendar selected = mParent == null ? null : mParent.getSelected();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = (i % COLUMNS) * mItemWidth;
            int y = (i / COLUMNS) * mItemHeight;
            boolean isSelected = calendar.equals(selected);
            boolean hasScheme = calendar.hasScheme();
            if (hasScheme) {
                boolean drawScheme = !isSelected || onDrawSelected(canvas, calendar, x, y, true);
                if (drawScheme) {
                    mSchemePaint.setColor(calendar.getSchemeColor() != 0 ? calendar.getSchemeColor() : 0xFF13ACF0);
                    onDrawScheme(canvas, calendar, x, y);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, y, false);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop && Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY)) {
                    // a sideways swipe belongs to the month grid, not to a scrolling parent
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - mDownX, dy = event.getY() - mDownY;
                if (mParent == null) return true;
                if (Math.abs(dx) > Math.max(2 * mTouchSlop, mItemWidth) && Math.abs(dx) > Math.abs(dy)) {
                    mParent.switchMonth(dx < 0 ? 1 : -1);
                } else if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    Calendar day = dayAt(event.getX(), event.getY());
                    if (day != null) {
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        mParent.onDayClick(day);
                    }
                }
                return true;
            }
            default:
                return true;
        }
    }

    private Calendar dayAt(float px, float py) {
        if (mItemWidth == 0 || mItemHeight == 0) return null;
        int col = (int) (px / mItemWidth), row = (int) (py / mItemHeight);
        if (col < 0 || col >= COLUMNS || row < 0 || row >= ROWS) return null;
        int i = row * COLUMNS + col;
        return i < mItems.size() ? mItems.get(i) : null;
    }

    private void textPaint(Paint p, int color, float size) {
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(color);
        p.setTextSize(size);
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }
}
