/*
 * Callback pair that signals success or failure with no further detail.
 */
package com.selvenex.crosscursor.Interface;

public interface SucOrErrIF {
    void onSuc();
    void onErr();
}
