/*
 * Stands in for com.bigkoo.pickerview.OptionsPickerView (Android-PickerView, 3.x/4.0 API), which
 * no registry serves. A bottom dialog (see BasePickerView) with one to three linked
 * NumberPicker wheels: the second wheel lists options2Items.get(first index), the third
 * options3Items.get(first).get(second). Items show as their toString(). Submit hands the three
 * chosen indexes (0 for a wheel that isn't there) to OnOptionsSelectListener.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final OnOptionsSelectListener listener;
    private final String[] labels;
    private final int[] selected = new int[3];
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<T> options1Items;
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;

    private OptionsPickerView(Builder b) {
        super(b.context, b.options);
        this.listener = b.listener;
        this.labels = b.labels;
        System.arraycopy(b.selectOptions, 0, selected, 0, 3);
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        wheels.removeAllViews();
        int count = options3Items != null ? 3 : options2Items != null ? 2 : 1;
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (i < count) {
                final int level = i;
                pickers[i] = addWheel(labels[i]);
                pickers[i].setOnValueChangedListener((p, oldVal, newVal) -> {
                    selected[level] = newVal;
                    refresh();
                });
            } else {
                selected[i] = 0;
            }
        }
        refresh();
    }

    /** Fills each wheel with the items that the wheels before it lead to. */
    private void refresh() {
        for (int i = 0; i < 3; i++) {
            if (pickers[i] == null) continue;
            List<T> items = itemsOf(i);
            int n = items == null ? 0 : items.size();
            selected[i] = n == 0 ? 0 : Math.max(0, Math.min(selected[i], n - 1));
            String[] texts = new String[n];
            for (int k = 0; k < n; k++) {
                texts[k] = itemText(String.valueOf(items.get(k)), labels[i]);
            }
            setWheel(pickers[i], texts, selected[i]);
        }
    }

    private List<T> itemsOf(int level) {
        if (level == 0) return options1Items;
        if (level == 1) {
            return options2Items != null && selected[0] < options2Items.size() ? options2Items.get(selected[0]) : null;
        }
        if (options3Items == null || selected[0] >= options3Items.size()) return null;
        List<List<T>> l2 = options3Items.get(selected[0]);
        return l2 != null && selected[1] < l2.size() ? l2.get(selected[1]) : null;
    }

    @Override
    void onSubmit(View v) {
        // nothing to choose from: there is no index to hand on
        if (listener == null || options1Items == null || options1Items.isEmpty()) return;
        listener.onOptionsSelect(selected[0], selected[1], selected[2], v);
    }

    public static class Builder extends BaseBuilder<Builder> {
        private final OnOptionsSelectListener listener;
        private final int[] selectOptions = new int[3];
        private String[] labels = {"", "", ""};

        public Builder(Context context, OnOptionsSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        public Builder setContentTextSize(int sizeSp) {
            options.contentSize = sizeSp;
            return this;
        }

        /** Colour of the line between the title bar and the wheels. */
        public Builder setDividerColor(int color) {
            options.dividerColor = color;
            return this;
        }

        public Builder setSelectOptions(int option1, int option2) {
            selectOptions[0] = option1;
            selectOptions[1] = option2;
            return this;
        }

        public Builder setSelectOptions(int option1, int option2, int option3) {
            selectOptions[0] = option1;
            selectOptions[1] = option2;
            selectOptions[2] = option3;
            return this;
        }

        public Builder setTextColorCenter(int color) {
            options.textColorCenter = color;
            return this;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            this.labels = new String[]{label1, label2, label3};
            return this;
        }

        /** The colour of the mask behind the dialog (its alpha dims the screen). */
        public Builder setBackgroundId(int color) {
            options.backgroundColor = color;
            return this;
        }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }
}
