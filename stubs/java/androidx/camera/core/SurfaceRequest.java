/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * SurfaceRequest: the Preview's request for a surface to show frames on; the stand-in draws
 * nothing and tells the result listener once it lets the surface go (on unbind).
 */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {

    private final Size mResolution;
    private Surface mSurface;
    private Executor mExecutor;
    private Consumer<Result> mResultListener;

    SurfaceRequest(int width, int height) {
        mResolution = new Size(width, height);
    }

    /** The size of the frames the camera would show. */
    public Size getResolution() {
        return mResolution;
    }

    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        synchronized (this) {
            mSurface = surface;
            mExecutor = executor;
            mResultListener = resultListener;
        }
    }

    void release() {
        Executor executor;
        Consumer<Result> listener;
        Surface surface;
        synchronized (this) {
            executor = mExecutor;
            listener = mResultListener;
            surface = mSurface;
            mResultListener = null;
        }
        if (executor != null && listener != null) executor.execute(() -> listener.accept(new Result(surface)));
    }

    /** The camera is done with the surface. */
    public static final class Result {
        private final Surface mSurface;

        Result(Surface surface) {
            mSurface = surface;
        }

        public Surface getSurface() {
            return mSurface;
        }
    }
}
