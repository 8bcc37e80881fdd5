/*
 * Callback pair that reports a short or a long click at an item position.
 */
package com.selvenex.crosscursor.Interface;

public interface ClickListenerIF {
    void onClick(int position);
    void onLongClick(int position);
}
