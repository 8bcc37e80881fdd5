/*
 * Mutable holder for a transfer's progress: the bytes so far, the total content length and a done
 * flag. Each value is set and read through its own setter and getter, and they are the same three
 * values that ProgressListener.onProgress receives.
 */
package com.selvenex.crosscursor.Interface.Progress;

public class Progress4Interface {
    private long CurrentBytes;
    private long ContentLength;
    private boolean Done;
    public void setCurrentBytes(long currentBytes) {
        CurrentBytes = currentBytes;
    }
    public void setContentLength(long contentLength) {
        ContentLength = contentLength;
    }
    public void setDone(boolean done) {
        Done = done;
    }
    public long getCurrentBytes() {
        return CurrentBytes;
    }
    public long getContentLength() {
        return ContentLength;
    }
    public boolean isDone() {
        return Done;
    }
}
