/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ImageCaptureException: a picture could not be taken or saved.
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
