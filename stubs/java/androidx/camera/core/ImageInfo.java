/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ImageInfo: about a frame.
 */
package androidx.camera.core;

public interface ImageInfo {
    /** How far the frame must be turned clockwise to stand upright. */
    int getRotationDegrees();
}
