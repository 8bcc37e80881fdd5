/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * UseCase: what can be bound to the camera (Preview, ImageCapture, ImageAnalysis).
 */
package androidx.camera.core;

public abstract class UseCase {

    /** The binding this use case is in, null while unbound. */
    volatile FileCamera.Binding mBinding;

    UseCase() {
    }

    /** The camera started or stopped delivering to this use case (bound and started, or not). */
    void onActiveChanged() {
    }
}
