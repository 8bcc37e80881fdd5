package com.selvenex.crosscursor.Widget;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Page animation for ViewPager.setPageTransformer: the page moving out to the left slides away as
 * usual, while the next page stays in place behind it, fading in and growing from 75% to full
 * size as it comes to the front. Pages further than one width away are hidden.
 */
public class DepthPageTransformer implements androidx.viewpager.widget.ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        if (position < -1 || position > 1) {
            // 屏幕外的页面
            page.setAlpha(0f);
        } else if (position <= 0) {
            // 左移的当前页：默认滑动
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // 右侧进入的页：抵消滑动，淡入并放大
            page.setAlpha(1 - position);
            page.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
