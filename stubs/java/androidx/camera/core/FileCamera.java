/*
 * Stands in for the camera device behind CameraX (androidx.camera), which no registry serves
 * here and which a host without a camera can't have. The "camera" sees one picture: the image
 * file named by the system property crosscursor.camera.image (a path; read again whenever the
 * property or the file changes). Without it the camera sees nothing: ImageAnalysis gets no frames
 * and ImageCapture reports an ImageCaptureException.
 *
 * - ImageAnalysis: while bound to a started lifecycle, its analyzer gets that picture over and
 *   over as YUV_420_888 frames (ImageProxy.getImage() gives an android.media.Image; plane 0 is Y,
 *   planes 1 and 2 are U and V interleaved with pixel stride 2, as a phone's camera gives them),
 *   in the sensor's orientation: turned a quarter to the left, with rotation degrees 90, at most
 *   1280 pixels on the long side. The next frame comes about 100 ms after the analyzer closed the
 *   last one.
 * - ImageCapture: the picture, upright, as a JPEG (written to the requested file, or in plane 0
 *   of the ImageProxy handed to OnImageCapturedCallback).
 * - Preview: asks its SurfaceProvider for a surface when bound, and draws nothing on it.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class FileCamera {

    /** The system property that names the image file the camera sees. */
    public static final String IMAGE_PROPERTY = "crosscursor.camera.image";

    static final long FRAME_INTERVAL_MS = 100;
    private static final int MAX_ANALYSIS_SIDE = 1280;

    private static final List<Binding> sBindings = new ArrayList<>();
    private static ScheduledExecutorService sWorker;
    private static Picture sPicture;

    private FileCamera() {
    }

    /** Use cases bound to one lifecycle; they get frames while it is started. */
    static final class Binding {
        final LifecycleOwner owner;
        final Set<UseCase> useCases = new LinkedHashSet<>();
        volatile boolean active;
        LifecycleEventObserver observer;

        Binding(LifecycleOwner owner) {
            this.owner = owner;
        }
    }

    /** Binds the use cases to the lifecycle (adding to what is bound to it already). */
    public static void bind(LifecycleOwner owner, UseCase... useCases) {
        Binding binding;
        synchronized (sBindings) {
            binding = null;
            for (Binding b : sBindings) {
                if (b.owner == owner) binding = b;
            }
            if (binding == null) {
                binding = new Binding(owner);
                sBindings.add(binding);
                observe(binding);
            }
            for (UseCase u : useCases) {
                if (u == null) continue;
                Binding old = u.mBinding;
                if (old != null && old != binding) old.useCases.remove(u);
                binding.useCases.add(u);
                u.mBinding = binding;
            }
        }
        for (UseCase u : useCases) {
            if (u != null) u.onActiveChanged();
        }
    }

    /** Unbinds every use case; the surfaces given to previews are let go. */
    public static void unbindAll() {
        List<UseCase> all = new ArrayList<>();
        synchronized (sBindings) {
            for (Binding b : sBindings) {
                all.addAll(b.useCases);
                b.useCases.clear();
                unobserve(b);
            }
            sBindings.clear();
        }
        for (UseCase u : all) {
            u.mBinding = null;
            u.onActiveChanged();
        }
    }

    private static void observe(Binding binding) {
        binding.observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(binding);
                return;
            }
            boolean active = source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            if (active != binding.active) {
                binding.active = active;
                List<UseCase> list;
                synchronized (sBindings) {
                    list = new ArrayList<>(binding.useCases);
                }
                for (UseCase u : list) u.onActiveChanged();
            }
        };
        binding.active = binding.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        onMain(() -> binding.owner.getLifecycle().addObserver(binding.observer));
    }

    private static void unobserve(Binding binding) {
        LifecycleEventObserver observer = binding.observer;
        binding.active = false;
        if (observer != null) onMain(() -> binding.owner.getLifecycle().removeObserver(observer));
    }

    private static void unbind(Binding binding) {
        List<UseCase> list;
        synchronized (sBindings) {
            sBindings.remove(binding);
            list = new ArrayList<>(binding.useCases);
            binding.useCases.clear();
            unobserve(binding);
        }
        for (UseCase u : list) {
            if (u.mBinding == binding) {
                u.mBinding = null;
                u.onActiveChanged();
            }
        }
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** The camera's own thread: frames are made and pictures written there. */
    static synchronized ScheduledExecutorService worker() {
        if (sWorker == null) {
            sWorker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "FileCamera");
                t.setDaemon(true);
                return t;
            });
        }
        return sWorker;
    }

    static void schedule(Runnable r, long delayMs) {
        worker().schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    /** What the camera sees now, or null if the property names no readable image. */
    static synchronized Picture picture() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        if (sPicture != null && sPicture.path.equals(file.getAbsolutePath()) && sPicture.modified == file.lastModified()) {
            return sPicture;
        }
        Bitmap upright;
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            upright = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            return null;
        }
        if (upright == null) return null;
        sPicture = new Picture(file.getAbsolutePath(), file.lastModified(), upright);
        return sPicture;
    }

    /** The picture as the camera gives it: a JPEG, and YUV frames in the sensor's orientation. */
    static final class Picture {
        final String path;
        final long modified;
        final byte[] jpeg;
        final int jpegWidth, jpegHeight;
        final int width, height;
        final byte[] y;
        // V0 U0 V1 U1 ...: plane 2 starts at 0, plane 1 at 1, as one shared NV21 block
        final byte[] vu;

        Picture(String path, long modified, Bitmap upright) {
            this.path = path;
            this.modified = modified;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg = out.toByteArray();
            jpegWidth = upright.getWidth();
            jpegHeight = upright.getHeight();

            float scale = Math.min(1f, MAX_ANALYSIS_SIDE / (float) Math.max(upright.getWidth(), upright.getHeight()));
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postRotate(-90);
            Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true);
            width = Math.max(2, sensor.getWidth() & ~1);
            height = Math.max(2, sensor.getHeight() & ~1);
            int[] argb = new int[width * height];
            Bitmap even = sensor.getWidth() == width && sensor.getHeight() == height ? sensor
                    : Bitmap.createScaledBitmap(sensor, width, height, true);
            even.getPixels(argb, 0, width, 0, 0, width, height);
            y = new byte[width * height];
            vu = new byte[width * height / 2];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[i] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
            }
            for (int row = 0; row < height; row += 2) {
                for (int col = 0; col < width; col += 2) {
                    int r = 0, g = 0, b = 0;
                    for (int k = 0; k < 4; k++) {
                        int c = argb[(row + k / 2) * width + col + k % 2];
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                    r /= 4;
                    g /= 4;
                    b /= 4;
                    int at = (row / 2) * width + col;
                    vu[at] = (byte) clamp(Math.round(0.5f * r - 0.4187f * g - 0.0813f * b + 128));
                    vu[at + 1] = (byte) clamp(Math.round(-0.1687f * r - 0.3313f * g + 0.5f * b + 128));
                }
            }
        }

        private static int clamp(int v) {
            return Math.max(0, Math.min(255, v));
        }

        /** A new YUV_420_888 frame over the picture's bytes. */
        Frame yuvFrame(Runnable onClose) {
            int n = vu.length;
            Plane[] planes = {
                    new Plane(ByteBuffer.wrap(y).asReadOnlyBuffer(), width, 1),
                    new Plane(ByteBuffer.wrap(vu, 1, n - 1).slice().asReadOnlyBuffer(), width, 2),
                    new Plane(ByteBuffer.wrap(vu, 0, n - 1).slice().asReadOnlyBuffer(), width, 2)};
            return new Frame(ImageFormat.YUV_420_888, width, height, planes, 90, onClose);
        }

        /** A frame holding the picture as one JPEG plane. */
        Frame jpegFrame() {
            Plane[] planes = {new Plane(ByteBuffer.wrap(jpeg).asReadOnlyBuffer(), 0, 0)};
            return new Frame(ImageFormat.JPEG, jpegWidth, jpegHeight, planes, 0, null);
        }
    }

    static final class Plane extends Image.Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** One frame: the ImageProxy, its android.media.Image and its ImageInfo. */
    static final class Frame implements ImageProxy, ImageInfo {
        private final FrameImage image;
        private final Plane[] planes;
        private final int rotation;
        private Runnable onClose;

        Frame(int format, int width, int height, Plane[] planes, int rotation, Runnable onClose) {
            this.planes = planes;
            this.rotation = rotation;
            this.onClose = onClose;
            this.image = new FrameImage(format, width, height, planes);
        }

        @Override
        public synchronized void close() {
            image.close();
            Runnable r = onClose;
            onClose = null;
            if (r != null) r.run();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes.clone();
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public int getRotationDegrees() {
            return rotation;
        }
    }

    static final class FrameImage extends Image {
        private final int format, width, height;
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        FrameImage(int format, int width, int height, Plane[] planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return planes.clone();
        }

        @Override
        public void close() {
        }
    }
}
