/*
 * Stands in for the OpenCV Android SDK's org.opencv.android.Utils (the AAR's natives are
 * Android-only): conversions between android.graphics.Bitmap and an OpenCV Mat (org.openpnp:opencv)
 * written in Java over the Bitmap's pixels. A Bitmap becomes an 8-bit RGBA Mat (CV_8UC4); a Mat
 * of 1 (gray), 3 (RGB) or 4 (RGBA) 8-bit channels is written back into a Bitmap of the same size.
 * OpenCVLoader.initLocal() must have loaded the natives first.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * mat is (re)allocated to the bitmap's rows x cols as CV_8UC4, channels in R, G, B, A order,
     * colour values not premultiplied by alpha.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null) throw new IllegalArgumentException("bmp and mat must not be null");
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[j++] = (byte) (c >> 16);
            rgba[j++] = (byte) (c >> 8);
            rgba[j++] = (byte) c;
            rgba[j++] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * The bitmap must be mutable and exactly mat.cols() x mat.rows(); a gray Mat fills R, G and B
     * with its value, and a Mat without alpha gives opaque pixels.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null) throw new IllegalArgumentException("mat and bmp must not be null");
        int w = mat.cols(), h = mat.rows();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("Mat is " + w + "x" + h + " but the Bitmap is "
                    + bmp.getWidth() + "x" + bmp.getHeight());
        }
        int type = mat.type();
        Mat rgbaMat;
        if (type == CvType.CV_8UC4) {
            rgbaMat = mat;
        } else if (type == CvType.CV_8UC3) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        } else if (type == CvType.CV_8UC1) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        } else {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4, not "
                    + CvType.typeToString(type));
        }
        byte[] rgba = new byte[w * h * 4];
        rgbaMat.get(0, 0, rgba);
        if (rgbaMat != mat) rgbaMat.release();
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            pixels[i] = ((rgba[j + 3] & 0xff) << 24) | ((rgba[j] & 0xff) << 16)
                    | ((rgba[j + 1] & 0xff) << 8) | (rgba[j + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
