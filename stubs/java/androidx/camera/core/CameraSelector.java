/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * CameraSelector: which camera to use; the stand-in has one, whatever lens is asked for.
 */
package androidx.camera.core;

public final class CameraSelector {

    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final int mLensFacing;

    private CameraSelector(int lensFacing) {
        mLensFacing = lensFacing;
    }

    public static final class Builder {
        private int mLensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}
