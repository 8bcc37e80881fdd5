/*
 * Callback that reports the position of the selected tab.
 */
package com.selvenex.crosscursor.Interface;

public interface TabLayoutIF {
    void onTabSelected(int position);
}
