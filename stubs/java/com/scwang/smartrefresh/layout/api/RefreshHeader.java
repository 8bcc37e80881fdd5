/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * RefreshHeader: the view shown above the content while pulling down and refreshing.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
