package com.selvenex.crosscursor.Activity.Calculate;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits how many digits may be typed after the decimal point. Returning null keeps the edit, and
 * "" rejects it.
 */
public class DecimalDigitsInputFilter implements InputFilter {
    private final int decimalDigits;

    public DecimalDigitsInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        String destStr = dest.toString();
        String sourceStr = source.toString();

        int dotPos = destStr.indexOf('.');
        // 仅在小数点之后输入时限制位数
        if (dotPos >= 0 && dstart > dotPos) {
            int digitCount = destStr.length() - dotPos - 1 - (dend - dstart);
            // With 2 digits and dest "3.14", typing "5" at the end gives 2 + 1 > 2, so it is
            // rejected. A selected range being replaced is subtracted first.
            if (digitCount + sourceStr.length() > decimalDigits) {
                return "";
            }
        }
        return null;
    }
}
