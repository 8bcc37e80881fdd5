/*
 * Loads a drawable and gives it square bounds sized from dp, returning null when the resource
 * yields none.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class IconHelper {

    public static Drawable icon(Context context, int resId, float dp) {
        Drawable d = context.getDrawable(resId);
        if (d == null) {
            return null;
        } else {
            // dp times screen density, rounded: 24 dp at density 2.75 gives 66 px.
            int sizePx = Math.round(dp * context.getResources().getDisplayMetrics().density);
            d.setBounds(0, 0, sizePx, sizePx);
            return d;
        }
    }

}
