/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ExperimentalGetImage: the marker that callers of ImageProxy.getImage opt in to.
 */
package androidx.camera.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalGetImage {
}
