/*
 * Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no registry serves; see
 * com.scwang.smartrefresh.layout.SmartRefreshLayout for how the stand-in works.
 * SpinnerStyle: how a header or footer shows while the content is pulled.
 */
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /** It moves in with the content, from beyond the layout's edge. */
    Translate,
    /** It stays at the layout's edge behind the content, which moves away to show it. */
    FixedBehind
}
