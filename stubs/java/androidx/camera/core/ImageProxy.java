/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ImageProxy: one frame (analysis: YUV_420_888; capture: one JPEG plane).
 */
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    /** Lets the frame go; ImageAnalysis sends the next one only after this. */
    @Override
    void close();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    @ExperimentalGetImage
    Image getImage();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
