/*
 * Callback pair for a countdown: one call per tick with the remaining milliseconds, and one call
 * at the finish.
 */
package com.selvenex.crosscursor.Interface;

public interface CountIF {

    void onTick(long millisUntilFinished);

    void onFinish();
}
