/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ImageCapture: takePicture gives the picture the camera sees, upright, as a JPEG: written to the
 * file of the OutputFileOptions, or as the ImageProxy of OnImageCapturedCallback (plane 0 holds
 * the JPEG bytes). The work runs on the camera's thread and the callback on the given executor.
 */
package androidx.camera.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
        /** The picture; the callback closes it when done. */
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class OutputFileOptions {
        private final File mFile;

        private OutputFileOptions(File file) {
            mFile = file;
        }

        public static final class Builder {
            private final File mFile;

            public Builder(File file) {
                mFile = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(mFile);
            }
        }
    }

    /** The picture was written where the OutputFileOptions said. */
    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    private ImageCapture() {
    }

    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        FileCamera.worker().execute(() -> {
            ImageCaptureException error = null;
            FileCamera.Picture picture = mBinding == null ? null : FileCamera.picture();
            if (mBinding == null) {
                error = new ImageCaptureException("Not bound to a valid Camera", null);
            } else if (picture == null) {
                error = new ImageCaptureException("The camera sees nothing: system property "
                        + FileCamera.IMAGE_PROPERTY + " names no readable image", null);
            } else {
                try (FileOutputStream out = new FileOutputStream(outputFileOptions.mFile)) {
                    out.write(picture.jpeg);
                } catch (IOException e) {
                    error = new ImageCaptureException("Failed to write " + outputFileOptions.mFile + ": " + e.getMessage(), e);
                }
            }
            ImageCaptureException failed = error;
            executor.execute(() -> {
                if (failed != null) {
                    callback.onError(failed);
                } else {
                    callback.onImageSaved(new OutputFileResults());
                }
            });
        });
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        FileCamera.worker().execute(() -> {
            FileCamera.Picture picture = mBinding == null ? null : FileCamera.picture();
            if (picture == null) {
                ImageCaptureException error = new ImageCaptureException(mBinding == null ? "Not bound to a valid Camera"
                        : "The camera sees nothing: system property " + FileCamera.IMAGE_PROPERTY + " names no readable image", null);
                executor.execute(() -> callback.onError(error));
                return;
            }
            ImageProxy image = picture.jpegFrame();
            executor.execute(() -> callback.onCaptureSuccess(image));
        });
    }

    public static final class Builder {

        /** The picture is given upright whatever the display does. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
