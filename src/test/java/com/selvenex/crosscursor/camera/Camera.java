package com.selvenex.crosscursor.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.camera.core.FileCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.robolectric.RuntimeEnvironment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The camera's side of the tests: what the stand-in camera sees, and a screen's preview surface. */
final class Camera {
    private Camera() {
    }

    /** From now on the camera sees the picture (the stand-in reads the PNG file the property names). */
    static void sees(BufferedImage picture) throws IOException {
        File png = File.createTempFile("camera", ".png");
        png.deleteOnExit();
        ImageIO.write(picture, "png", png);
        System.setProperty(FileCamera.IMAGE_PROPERTY, png.getPath());
    }

    /**
     * Black lines of Chinese text (36 px) on a white sheet of 960 x 1280, as on a printed page:
     * line i starts at x 120 and its middle is at y 187 + 58 i.
     */
    static BufferedImage text(String... lines) {
        BufferedImage img = new BufferedImage(960, 1280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("WenQuanYi Micro Hei", Font.PLAIN, 36));
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines.length; i++) {
            if (g.getFont().canDisplayUpTo(lines[i]) != -1) {
                throw new IllegalStateException("No Chinese font: apt-get install fonts-wqy-microhei");
            }
            g.drawString(lines[i], 120, 200 + 58 * i);
        }
        g.dispose();
        return img;
    }

    /**
     * A light-grey sheet (grey 200) seen at a slant on a dark table: the quadrilateral with corners
     * x0,y0 .. x3,y3 (top-left, top-right, bottom-right, bottom-left) in a 1080 x 1440 picture.
     * On it, three dark lines a quarter, a half and three quarters of the way down (from 0.2 to
     * 0.8 of the way across), and a red seal at 0.75 across, 0.875 down.
     */
    static BufferedImage page(int... quad) {
        BufferedImage img = new BufferedImage(1080, 1440, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(30, 30, 30));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        Polygon sheet = new Polygon();
        for (int i = 0; i < 4; i++) sheet.addPoint(quad[2 * i], quad[2 * i + 1]);
        g.setColor(new Color(200, 200, 200));
        g.fillPolygon(sheet);
        g.setColor(new Color(40, 40, 40));
        g.setStroke(new BasicStroke(14));
        for (int k = 1; k <= 3; k++) {
            float t = k / 4f;
            // from the left edge to the right edge, at the same fraction of the way down
            float lx = quad[0] + (quad[6] - quad[0]) * t, ly = quad[1] + (quad[7] - quad[1]) * t;
            float rx = quad[2] + (quad[4] - quad[2]) * t, ry = quad[3] + (quad[5] - quad[3]) * t;
            g.drawLine(Math.round(lx + (rx - lx) * 0.2f), Math.round(ly + (ry - ly) * 0.2f),
                    Math.round(lx + (rx - lx) * 0.8f), Math.round(ly + (ry - ly) * 0.8f));
        }
        float u = 0.75f, v = 0.875f;
        float sx = (1 - v) * ((1 - u) * quad[0] + u * quad[2]) + v * ((1 - u) * quad[6] + u * quad[4]);
        float sy = (1 - v) * ((1 - u) * quad[1] + u * quad[3]) + v * ((1 - u) * quad[7] + u * quad[5]);
        g.setColor(new Color(200, 30, 30));
        g.fillOval(Math.round(sx) - 45, Math.round(sy) - 45, 90, 90);
        g.dispose();
        return img;
    }

    /**
     * Between tests: the camera sees nothing and lets go of the screens still bound to it (this
     * test's screens are never destroyed, which on a phone would unbind them); no status bar.
     */
    static void off() {
        statusBar("NO_STATUS_BAR");
        System.clearProperty(FileCamera.IMAGE_PROPERTY);
        try {
            ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screen's TextureView gets its surface, as on a device once it is drawn (under
     * Robolectric it never is): the screen's own listener is told, which starts the camera.
     */
    static void opened(Activity screen) {
        TextureView tv = screen.findViewById(R.id.texture_view);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), tv.getWidth(), tv.getHeight());
        AppHost.idle();
    }

    /**
     * The screen has a status bar at its top, as a phone's has (Robolectric's windows have none
     * unless asked; its SystemUi is not public API yet). Robolectric keeps it for later tests:
     * off() takes it away again.
     */
    static void withStatusBar() {
        statusBar("STANDARD_STATUS_BAR");
    }

    private static void statusBar(String behavior) {
        try {
            Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
            java.lang.reflect.Method display = ui.getDeclaredMethod("systemUiForDefaultDisplay");
            java.lang.reflect.Field value = ui.getDeclaredField(behavior);
            java.lang.reflect.Method set = ui.getDeclaredMethod("setStatusBarBehavior", value.getType());
            display.setAccessible(true);
            value.setAccessible(true);
            set.setAccessible(true);
            set.invoke(display.invoke(null), value.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits (up to ms) for `from` to start an activity, and starts it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, long ms) {
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, ms));
        return (T) AppHost.start(started[0]);
    }

    /** The view as drawn now. */
    static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Whether the view, drawn now, shows a pixel of the colour. */
    static boolean shows(View v, int argb) {
        Bitmap b = drawn(v);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : px) {
            if (p == argb) return true;
        }
        return false;
    }

    /** A touch of the given action at (x, y) in the view's own coordinates. */
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A drag in the view from (x0, y0) to (x1, y1) in a few moves. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        AppHost.idle();
    }
}
