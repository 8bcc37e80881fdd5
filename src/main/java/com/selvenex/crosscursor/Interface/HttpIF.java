/*
 * Callback pair for a request: either an error string, or a code and message; the success handler
 * may throw JSONException.
 */
package com.selvenex.crosscursor.Interface;

import org.json.JSONException;

public interface HttpIF {
    void onErr(String err);
    void onSuc(int code,String msg) throws JSONException;
}
