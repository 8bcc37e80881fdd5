/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * RefreshInternal: what the layout asks of its header and footer views.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshInternal {

    View getView();

    /** How the view shows while the content is pulled. */
    SpinnerStyle getSpinnerStyle();

    /** The content moved: percent is the pull distance over the view's height (1 = far enough to release). */
    void onMoving(float percent);

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);

    /** A refresh or load ended, as the app said. */
    void onFinish(RefreshLayout refreshLayout, boolean success);
}
