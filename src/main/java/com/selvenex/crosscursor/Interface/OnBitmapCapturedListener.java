/*
 * Callback pair that delivers either a captured Bitmap or the Exception that stopped the capture.
 */
package com.selvenex.crosscursor.Interface;

import android.graphics.Bitmap;

public interface OnBitmapCapturedListener {
    void onBitmapCaptured(Bitmap bitmap);
    void onCaptureFailed(Exception error);
}
