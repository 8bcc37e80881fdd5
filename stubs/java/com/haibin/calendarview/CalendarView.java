/*
 * Stands in for com.haibin.calendarview.CalendarView (the CalendarView library), which no
 * registry serves. A FrameLayout built in code from plain views: a week bar (Sunday first) over
 * a MonthView showing one month, and a year layout (previous / next year and the twelve months)
 * that showYearSelectLayout puts in its place. Swiping the month grid sideways switches months
 * and selects the 1st (today in today's month); tapping a day selects it (a day of the months
 * around switches to its month); both report to OnCalendarSelectListener (isClick true for a
 * tap). setSchemeDate marks days, keyed by Calendar.toString() ("yyyyMMdd"). Dates from
 * 1900-01-01 to 2099-12-31 are in range.
 *
 * The month grid class is named in the layout by the attribute month_view, written either
 * without a namespace or in the app's namespace (then the app's resources declare
 * <attr name="month_view" format="string"/>), with the full class name, e.g.
 *   <com.haibin.calendarview.CalendarView month_view="com.selvenex.crosscursor.Fragment.Calendar.Full.FullMonthView" .../>
 * The class needs a public (Context) constructor. Without the attribute a plain grid is used.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        /** A day outside the allowed dates was tapped. */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day was selected: by a tap (isClick) or by switching months. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    private static final int MIN_YEAR = 1900, MAX_YEAR = 2099;
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final MonthView mMonthView;
    private final LinearLayout mMonthLayout;
    private final LinearLayout mYearLayout;
    private final TextView mYearTitle;
    private final TextView[] mYearMonths = new TextView[12];
    private final Calendar mToday = new Calendar();
    private Calendar mSelected;
    private int mShownYear, mShownMonth;
    private int mYearLayoutYear;
    private Map<String, Calendar> mSchemeDates = Collections.emptyMap();
    private OnCalendarSelectListener mSelectListener;
    private OnYearChangeListener mYearChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        mToday.setYear(now.get(java.util.Calendar.YEAR));
        mToday.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        mToday.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        mToday.setCurrentDay(true);
        mToday.setCurrentMonth(true);
        mSelected = mToday;

        mMonthLayout = new LinearLayout(context);
        mMonthLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout week = new LinearLayout(context);
        week.setOrientation(LinearLayout.HORIZONTAL);
        for (String w : WEEK) {
            TextView tv = text(w, 12, 0xFF666666);
            tv.setPadding(0, dp(6), 0, dp(6));
            week.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        mMonthLayout.addView(week, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMonthView = createMonthView(context, monthViewName(context, attrs));
        mMonthView.mParent = this;
        mMonthLayout.addView(mMonthView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(mMonthLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mYearLayout = new LinearLayout(context);
        mYearLayout.setOrientation(LinearLayout.VERTICAL);
        mYearLayout.setBackgroundColor(0xFFFFFFFF);
        LinearLayout head = new LinearLayout(context);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = text("‹", 22, 0xFF333333);
        TextView next = text("›", 22, 0xFF333333);
        mYearTitle = text("", 18, 0xFF333333);
        prev.setPadding(dp(16), dp(8), dp(16), dp(8));
        next.setPadding(dp(16), dp(8), dp(16), dp(8));
        prev.setOnClickListener(v -> changeYearLayoutYear(-1));
        next.setOnClickListener(v -> changeYearLayoutYear(1));
        head.addView(prev);
        head.addView(mYearTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(next);
        mYearLayout.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 3; c++) {
                final int month = r * 3 + c + 1;
                TextView tv = text(month + "月", 16, 0xFF333333);
                tv.setOnClickListener(v -> onYearLayoutMonthClick(month));
                mYearMonths[month - 1] = tv;
                row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            mYearLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        mYearLayout.setVisibility(View.GONE);
        addView(mYearLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        showMonth(mToday.getYear(), mToday.getMonth());
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        mYearChangeListener = listener;
    }

    /** Today's year, month (1-12) and day. */
    public int getCurYear() {
        return mToday.getYear();
    }

    public int getCurMonth() {
        return mToday.getMonth();
    }

    public int getCurDay() {
        return mToday.getDay();
    }

    /** Goes back to today's month and selects today. */
    public void scrollToCurrent() {
        mYearLayout.setVisibility(View.GONE);
        mMonthLayout.setVisibility(View.VISIBLE);
        showMonth(mToday.getYear(), mToday.getMonth());
        select(findShown(mToday), false);
    }

    /** Shows the twelve months of the given year in place of the month grid. */
    public void showYearSelectLayout(int year) {
        mYearLayoutYear = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
        updateYearLayout();
        // invisible rather than gone: the view keeps the month grid's size
        mMonthLayout.setVisibility(View.INVISIBLE);
        mYearLayout.setVisibility(View.VISIBLE);
    }

    /** Marks the days found in the map (keys: Calendar.toString()); days not in it lose their marks. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        mSchemeDates = schemeDates == null ? Collections.emptyMap() : schemeDates;
        for (Calendar c : mMonthView.mItems) {
            c.mergeScheme(mSchemeDates.get(c.toString()));
        }
        mMonthView.invalidate();
    }

    Calendar getSelected() {
        return mSelected;
    }

    boolean isInRange(Calendar c) {
        return c.getYear() >= MIN_YEAR && c.getYear() <= MAX_YEAR;
    }

    /** A tap on a day of the grid. */
    void onDayClick(Calendar day) {
        if (!isInRange(day)) {
            if (mSelectListener != null) mSelectListener.onCalendarOutOfRange(day);
            return;
        }
        if (!day.isCurrentMonth()) {
            showMonth(day.getYear(), day.getMonth());
            day = findShown(day);
        }
        select(day, true);
    }

    /** Shows the month before (-1) or after (1) and selects its 1st, or today in today's month. */
    void switchMonth(int delta) {
        int m = mShownMonth + delta, y = mShownYear;
        if (m < 1) {
            m = 12;
            y--;
        } else if (m > 12) {
            m = 1;
            y++;
        }
        if (y < MIN_YEAR || y > MAX_YEAR) return;
        selectMonth(y, m);
    }

    private void selectMonth(int year, int month) {
        showMonth(year, month);
        Calendar target = year == mToday.getYear() && month == mToday.getMonth() ? mToday : null;
        Calendar day = null;
        for (Calendar c : mMonthView.mItems) {
            if (c.isCurrentMonth() && (target == null ? c.getDay() == 1 : c.equals(target))) {
                day = c;
                break;
            }
        }
        select(day, false);
    }

    private void select(Calendar day, boolean isClick) {
        if (day == null) return;
        mSelected = day;
        mMonthView.invalidate();
        if (mSelectListener != null) mSelectListener.onCalendarSelect(day, isClick);
    }

    private Calendar findShown(Calendar day) {
        for (Calendar c : mMonthView.mItems) {
            if (c.equals(day)) return c;
        }
        return day;
    }

    /** Lays out the 42 days of the month's grid, Sunday first. */
    private void showMonth(int year, int month) {
        mShownYear = year;
        mShownMonth = month;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -(c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY));
        mMonthView.mItems.clear();
        for (int i = 0; i < MonthView.ROWS * MonthView.COLUMNS; i++) {
            Calendar day = new Calendar();
            day.setYear(c.get(java.util.Calendar.YEAR));
            day.setMonth(c.get(java.util.Calendar.MONTH) + 1);
            day.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
            day.setCurrentMonth(day.getYear() == year && day.getMonth() == month);
            day.setCurrentDay(day.equals(mToday));
            day.mergeScheme(mSchemeDates.get(day.toString()));
            mMonthView.mItems.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        mMonthView.invalidate();
    }

    private void changeYearLayoutYear(int delta) {
        int y = mYearLayoutYear + delta;
        if (y < MIN_YEAR || y > MAX_YEAR) return;
        mYearLayoutYear = y;
        updateYearLayout();
        if (mYearChangeListener != null) mYearChangeListener.onYearChange(y);
    }

    private void updateYearLayout() {
        mYearTitle.setText(String.valueOf(mYearLayoutYear));
        for (int i = 0; i < 12; i++) {
            boolean shown = mYearLayoutYear == mShownYear && i + 1 == mShownMonth;
            mYearMonths[i].setTextColor(shown ? 0xFF13ACF0 : 0xFF333333);
        }
    }

    private void onYearLayoutMonthClick(int month) {
        mYearLayout.setVisibility(View.GONE);
        mMonthLayout.setVisibility(View.VISIBLE);
        selectMonth(mYearLayoutYear, month);
    }

    private static String monthViewName(Context context, AttributeSet attrs) {
        if (attrs == null) return null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("month_view".equals(attrs.getAttributeName(i))) {
                String name = attrs.getAttributeValue(i);
                return name != null && name.startsWith(".") ? context.getPackageName() + name : name;
            }
        }
        return null;
    }

    private static MonthView createMonthView(Context context, String className) {
        if (className == null || className.isEmpty()) return new PlainMonthView(context);
        try {
            Class<?> cls = Class.forName(className, true, context.getClassLoader());
            return (MonthView) cls.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("month_view " + className + " is not a MonthView with a (Context) constructor", e);
        }
    }

    private TextView text(String s, int sizeSp, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        return tv;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The grid used when the layout names none: a filled cell for the selection, a dot for a scheme. */
    private static class PlainMonthView extends MonthView {
        PlainMonthView(Context context) {
            super(context);
        }

        @Override
        protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
            canvas.drawRect(x, y, x + mItemWidth, y + mItemHeight, mSelectedPaint);
            return false;
        }

        @Override
        protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
            canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - mItemHeight / 8f, mItemHeight / 16f, mSchemePaint);
        }

        @Override
        protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
            float cx = x + mItemWidth / 2f;
            canvas.drawText(String.valueOf(calendar.getDay()), cx, y + mTextBaseLine - mItemHeight / 8f,
                    isSelected ? mSelectTextPaint : calendar.isCurrentDay() ? mCurDayTextPaint
                            : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(), cx, y + mTextBaseLine + mItemHeight / 6f,
                    isSelected ? mSelectedLunarTextPaint : calendar.isCurrentDay() ? mCurDayLunarTextPaint
                            : calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }
    }
}
