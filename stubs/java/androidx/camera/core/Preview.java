/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * Preview: when bound (and given a SurfaceProvider), asks the provider for a surface of the
 * camera's frame size; the stand-in draws nothing on it and lets it go when unbound.
 */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class Preview extends UseCase {

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider mSurfaceProvider;
    private final List<SurfaceRequest> mRequests = new ArrayList<>();

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
        onActiveChanged();
    }

    @Override
    void onActiveChanged() {
        SurfaceProvider provider = mSurfaceProvider;
        if (mBinding == null) {
            List<SurfaceRequest> done;
            synchronized (mRequests) {
                done = new ArrayList<>(mRequests);
                mRequests.clear();
            }
            for (SurfaceRequest r : done) r.release();
            return;
        }
        if (provider == null) return;
        synchronized (mRequests) {
            if (!mRequests.isEmpty()) return;
        }
        FileCamera.Picture picture = FileCamera.picture();
        SurfaceRequest request = picture == null ? new SurfaceRequest(640, 480) : new SurfaceRequest(picture.width, picture.height);
        synchronized (mRequests) {
            mRequests.add(request);
        }
        provider.onSurfaceRequested(request);
    }

    public static final class Builder {

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
