/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * DefaultRefreshHeaderCreator: makes the header of every layout that has none in its XML.
 */
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
