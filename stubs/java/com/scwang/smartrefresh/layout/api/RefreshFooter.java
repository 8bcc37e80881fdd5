/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * RefreshFooter: the view shown below the content while pulling up and loading more.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {

    /** Shows that there is nothing more to load (or not any more). */
    void setNoMoreData(boolean noMoreData);
}
