/*
 * Callback pair carrying either an error string or a success message string.
 */
package com.selvenex.crosscursor.Interface;

public interface SendX2PC {
    void onErr(String  err);
    void onSuc(String Msg);
}
