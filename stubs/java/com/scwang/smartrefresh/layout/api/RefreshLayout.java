/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * RefreshLayout: what the app calls on a pull-to-refresh / pull-up-to-load-more layout.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    /** Pulling down refreshes once a listener is set. */
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Pulling up at the end of the content loads more once a listener is set (unless setEnableLoadMore(false)). */
    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    RefreshLayout setEnableLoadMore(boolean enabled);

    RefreshState getState();

    /** Ends a refresh now, successfully. */
    RefreshLayout finishRefresh();

    /** Ends a refresh after the given milliseconds, successfully. */
    RefreshLayout finishRefresh(int delayed);

    /** Ends a refresh now; the header tells whether it succeeded. */
    RefreshLayout finishRefresh(boolean success);

    /** Ends a refresh now and marks that there is nothing more to load. */
    RefreshLayout finishRefreshWithNoMoreData();

    RefreshLayout finishLoadMore();

    RefreshLayout finishLoadMore(int delayed);

    RefreshLayout finishLoadMore(boolean success);

    /** Ends a load and marks that there is nothing more: pulling up then only shows so. */
    RefreshLayout finishLoadMoreWithNoMoreData();
}
