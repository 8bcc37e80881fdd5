/*
 * Stands in for PyTorch Android torchvision's org.pytorch.torchvision.TensorImageUtils (not served
 * by any registry here), over the plain Tensor stand-in: a Bitmap becomes a float tensor
 * [1, 3, height, width], channels R, G, B one after the other (CHW), each value
 * (channel / 255 - mean[c]) / std[c].
 */
package org.pytorch.torchvision;

import android.graphics.Bitmap;

import org.pytorch.Tensor;

public final class TensorImageUtils {

    private TensorImageUtils() {
    }

    public static Tensor bitmapToFloat32Tensor(Bitmap bitmap, float[] normMeanRGB, float[] normStdRGB) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), plane = w * h;
        int[] pixels = new int[plane];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] data = new float[3 * plane];
        for (int i = 0; i < plane; i++) {
            int c = pixels[i];
            data[i] = (((c >> 16) & 0xff) / 255f - normMeanRGB[0]) / normStdRGB[0];
            data[plane + i] = (((c >> 8) & 0xff) / 255f - normMeanRGB[1]) / normStdRGB[1];
            data[2 * plane + i] = ((c & 0xff) / 255f - normMeanRGB[2]) / normStdRGB[2];
        }
        return Tensor.fromBlob(data, new long[]{1, 3, h, w});
    }
}
