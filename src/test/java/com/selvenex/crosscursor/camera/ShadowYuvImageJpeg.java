package com.selvenex.crosscursor.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part that Robolectric lacks: YuvImage.compressToJpeg is native in Android (libjpeg
 * takes the YCbCr planes as they are) and answers false under Robolectric, so camera frames never
 * become bitmaps. This does the same for NV21: each pixel's Y with its 2x2 block's V and U, turned
 * to RGB by the JFIF equations, then compressed as a JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int w = rectangle.width(), h = rectangle.height();
        int chroma = strides[0] * real.getHeight();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int y0 = rectangle.top + row;
            for (int col = 0; col < w; col++) {
                int x0 = rectangle.left + col;
                float y = data[y0 * strides[0] + x0] & 0xff;
                int at = chroma + (y0 / 2) * strides[1] + (x0 & ~1);
                float v = (data[at] & 0xff) - 128f, u = (data[at + 1] & 0xff) - 128f;
                argb[row * w + col] = 0xff000000 | clamp(y + 1.402f * v) << 16
                        | clamp(y - 0.344136f * u - 0.714136f * v) << 8 | clamp(y + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
