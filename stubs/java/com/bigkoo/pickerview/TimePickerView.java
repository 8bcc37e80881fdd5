/*
 * Stands in for com.bigkoo.pickerview.TimePickerView (Android-PickerView, 3.x/4.0 API), which no
 * registry serves. A bottom dialog (see BasePickerView) with one NumberPicker wheel for each of
 * year, month, day, hour, minute and second that setType turns on. The wheels stay inside the
 * range given to setRangDate (the month, day, hour... wheels narrow at the range's first and last
 * year, month, day...), the day wheel follows the month's length, and submit hands the chosen
 * date to OnTimeSelectListener. Fields whose wheel is hidden keep the value of setDate.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnTimeSelectListener listener;
    private final String[] labels;
    private final int[] startValues = new int[6];
    private final int[] endValues = new int[6];
    // the chosen value of each field (month 0-based, as in Calendar)
    private final int[] values = new int[6];
    // the value at index 0 of each wheel
    private final int[] lows = new int[6];
    private final NumberPicker[] pickers = new NumberPicker[6];

    private TimePickerView(Builder b) {
        super(b.context, b.options);
        this.listener = b.listener;
        this.labels = b.labels;
        Calendar start = b.startDate, end = b.endDate;
        if (start == null) {
            start = Calendar.getInstance();
            start.set(1900, 0, 1, 0, 0, 0);
        }
        if (end == null) {
            end = Calendar.getInstance();
            end.set(2100, 11, 31, 23, 59, 59);
        }
        if (end.before(start)) end = start;
        Calendar date = b.date != null ? b.date : Calendar.getInstance();
        if (date.before(start)) date = start;
        if (date.after(end)) date = end;
        for (int i = 0; i < 6; i++) {
            startValues[i] = start.get(FIELDS[i]);
            endValues[i] = end.get(FIELDS[i]);
            values[i] = date.get(FIELDS[i]);
        }
        for (int i = 0; i < 6; i++) {
            if (b.type[i]) {
                final int field = i;
                pickers[i] = addWheel(labels[i]);
                pickers[i].setOnValueChangedListener((p, oldVal, newVal) -> {
                    values[field] = lows[field] + newVal;
                    refresh();
                });
            }
        }
        refresh();
    }

    /** Narrows every field to what the range allows under the fields above it, and redraws the wheels. */
    private void refresh() {
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < 6; i++) {
            int lo = atStart ? startValues[i] : minOf(i);
            int hi = atEnd ? endValues[i] : maxOf(i);
            if (i == 0) {
                lo = startValues[0];
                hi = endValues[0];
            }
            values[i] = Math.max(lo, Math.min(values[i], hi));
            lows[i] = lo;
            if (pickers[i] != null) {
                String[] texts = new String[hi - lo + 1];
                for (int v = lo; v <= hi; v++) {
                    int shown = i == 1 ? v + 1 : v;
                    String s = i == 0 ? String.valueOf(shown) : (shown < 10 ? "0" + shown : String.valueOf(shown));
                    texts[v - lo] = itemText(s, labels[i]);
                }
                setWheel(pickers[i], texts, values[i] - lo);
            }
            atStart = atStart && values[i] == startValues[i];
            atEnd = atEnd && values[i] == endValues[i];
        }
    }

    private int minOf(int i) {
        return i == 2 ? 1 : 0;
    }

    private int maxOf(int i) {
        switch (i) {
            case 1: return 11;
            case 2: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(values[0], values[1], 1);
                return c.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            case 3: return 23;
            default: return 59;
        }
    }

    @Override
    void onSubmit(View v) {
        if (listener == null) return;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1], values[2], values[3], values[4], values[5]);
        listener.onTimeSelect(c.getTime(), v);
    }

    public static class Builder extends BaseBuilder<Builder> {
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private Calendar date, startDate, endDate;
        private String[] labels = {"年", "月", "日", "时", "分", "秒"};

        public Builder(Context context, OnTimeSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        /** Which wheels show: year, month, day, hour, minute, second. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setContentSize(int sizeSp) {
            options.contentSize = sizeSp;
            return this;
        }

        public Builder setTitleSize(int sizeSp) {
            options.titleSize = sizeSp;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            options.outSideCancelable = cancelable;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            options.cyclic = cyclic;
            return this;
        }

        /** The date the wheels open on (now if not set). */
        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            this.labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        /** The picker always shows as a dialog at the bottom of the screen. */
        public Builder isDialog(boolean isDialog) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
