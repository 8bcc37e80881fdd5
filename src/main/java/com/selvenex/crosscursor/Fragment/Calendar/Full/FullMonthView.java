/*
 * Draws each day cell of a month calendar grid as a framed box, with a glowing fill for the
 * selected day, a day number above a lunar label, and a stack of small coloured scheme bars in the
 * lower right corner. The base MonthView calls the three draw hooks per cell with the cell's
 * top-left corner and supplies the inherited paints and cell sizes. The constructor must prepare
 * the custom paints and the software layer before any drawing happens.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Full;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

import java.util.List;

public class FullMonthView extends MonthView {
    private Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mSchemeBasicPaint = new Paint();

    public FullMonthView(Context context) {
        super(context);
        mRectPaint.setStyle(Paint.Style.STROKE);
        // Half a dp rounded to pixels, e.g. density 2 gives (int)(0.5*2+0.5) = 1 px.
        mRectPaint.setStrokeWidth(dipToPx(context, 0.5f));
        mRectPaint.setColor(0x88efefef);

        mSchemeBasicPaint.setAntiAlias(true);
        mSchemeBasicPaint.setStyle(Paint.Style.FILL);
        mSchemeBasicPaint.setTextAlign(Paint.Align.CENTER);
        mSchemeBasicPaint.setFakeBoldText(true);

        // A software layer is needed so the blur mask filter on the selected paint is actually
        // rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSchemeBasicPaint);
        mSelectedPaint.setMaskFilter(new BlurMaskFilter(50,BlurMaskFilter.Blur.SOLID));
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Returning true lets the base view go on to draw scheme bars on top of the selected cell.
        canvas.drawRect(x,y, x+mItemWidth,y+mItemHeight, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        mSchemeBasicPaint.setColor(calendar.getSchemeColor());

        List<Calendar.Scheme> schemes=calendar.getSchemes();
        // A cell with no schemes draws nothing here.
        if(schemes==null || schemes.size()==0) return;

        int margin=dipToPx(getContext(), 2);
        // Example with margin 4 px, bar height 8 px and cell height 120: the first bar spans y+104
        // to y+112, and the next starts at y+100.
        int cur_y= y+mItemHeight -margin*2;//从下到上画
        // mItemWidth is already pixels, so the bar width is a tenth of it. With width 100 px the
        // bar width is 10 px.
        final int scheme_width=mItemWidth /10,scheme_height=dipToPx(getContext(),4);
        for(Calendar.Scheme s: schemes){
            mSchemePaint.setColor(s.getShcemeColor());
            canvas.drawRect(x+ mItemWidth -scheme_width-margin*2,
                    cur_y-scheme_height,
                    x+ mItemWidth -margin*2,
                    cur_y,
                    mSchemePaint);
            cur_y-=margin+scheme_height;
        }
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        canvas.drawRect(x,y,x+mItemWidth,y+mItemHeight, mRectPaint);

        int cx = x + mItemWidth / 2;
        // The day number is raised by a sixth of the cell height, while the lunar text sits a
        // tenth lower, so the two do not overlap.
        int top = y- mItemHeight /6;

        boolean isInRange = isInRange(calendar);
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),cx,mTextBaseLine+top,mSelectTextPaint);
            canvas.drawText(calendar.getLunar(),cx,mTextBaseLine+y+ mItemHeight /10,mSelectedLunarTextPaint);
        } else if (hasScheme){//有日程
            canvas.drawText(String.valueOf(calendar.getDay()),cx,mTextBaseLine+top,calendar.isCurrentMonth() && isInRange ? mSchemeTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(),cx,mTextBaseLine+y+ mItemHeight /10, mCurMonthLunarTextPaint);
        } else{//无日程
            // Today's paint wins over current-month and other-month paints.
            canvas.drawText(String.valueOf(calendar.getDay()),cx,mTextBaseLine+top,
                    calendar.isCurrentDay()? mCurDayTextPaint:calendar.isCurrentMonth() && isInRange? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(calendar.getLunar(),cx,mTextBaseLine+y+ mItemHeight /10,calendar.isCurrentDay() && isInRange ?
                    mCurDayLunarTextPaint : calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }
    }

    private static int dipToPx(Context context, float dpi) {
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating.
        return (int) (dpi * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
