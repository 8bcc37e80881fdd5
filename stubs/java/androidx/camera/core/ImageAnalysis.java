/*
 * Stands in for CameraX (androidx.camera core and lifecycle), which no registry serves here. The
 * camera is a device: the stand-in camera (FileCamera) delivers the picture of the image file
 * named by the system property crosscursor.camera.image; see FileCamera.
 * ImageAnalysis: while bound to a started lifecycle, hands frames to the analyzer on its
 * executor, one at a time: the next comes only after the analyzer closed the last
 * (STRATEGY_KEEP_ONLY_LATEST; no frames queue up).
 */
package androidx.camera.core;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;
    // a frame is with the analyzer, or the next one is on its way
    private boolean mBusy;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            mExecutor = executor;
            mAnalyzer = analyzer;
        }
        onActiveChanged();
    }

    @Override
    void onActiveChanged() {
        synchronized (this) {
            if (mBusy) return;
            mBusy = true;
        }
        FileCamera.worker().execute(this::deliver);
    }

    /** On the camera's thread: sends a frame if bound, started and the last one was closed. */
    private void deliver() {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            FileCamera.Binding binding = mBinding;
            if (binding == null || !binding.active || mAnalyzer == null || mExecutor == null) {
                mBusy = false;
                return;
            }
            executor = mExecutor;
            analyzer = mAnalyzer;
        }
        FileCamera.Picture picture = FileCamera.picture();
        if (picture == null) {
            // nothing to see yet: look again later
            FileCamera.schedule(this::deliver, 1000);
            return;
        }
        ImageProxy frame = picture.yuvFrame(() -> FileCamera.schedule(this::deliver, FileCamera.FRAME_INTERVAL_MS));
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            // the analyzer's executor was shut down: no more frames for it
            synchronized (this) {
                mBusy = false;
            }
        }
    }

    public static final class Builder {

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        /** Frames come in the sensor's orientation whatever the display does (see ImageInfo). */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
