/*
 * Progress callback given the bytes so far, the total length and a done flag; it may throw
 * IOException.
 */
package com.selvenex.crosscursor.Interface.Progress;

import java.io.IOException;

public interface ProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done) throws IOException;
}
