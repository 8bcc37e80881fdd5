/*
 * Callback that receives whether a file exists, as a single boolean.
 */
package com.selvenex.crosscursor.Interface;

public interface FileExistenceCallback {
    void onResult(boolean exists);
}
