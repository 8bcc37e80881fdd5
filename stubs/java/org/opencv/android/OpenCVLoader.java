/*
 * Stands in for the OpenCV Android SDK's org.opencv.android.OpenCVLoader (the AAR's natives are
 * Android-only). org.opencv.core and org.opencv.imgproc come from org.openpnp:opencv, whose jar
 * carries the JVM natives for Linux x86-64 and arm64 (and others); initLocal() loads them through
 * openpnp's loader, which unpacks the one for this machine and loads it.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    private static boolean loaded = false;

    /**
     * Loads the OpenCV natives once. Returns false, and the cause is printed, when they can't be
     * loaded on this machine.
     */
    public static synchronized boolean initLocal() {
        if (loaded) return true;
        try {
            OpenCV.loadLocally();
            loaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return loaded;
    }
}
