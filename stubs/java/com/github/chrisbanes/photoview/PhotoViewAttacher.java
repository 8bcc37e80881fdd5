/*
 * Stands in for com.github.chrisbanes.photoview.PhotoViewAttacher (the PhotoView library), which
 * no registry serves. Makes an ImageView zoomable: a base Matrix fits the drawable to the view by
 * the chosen scale type, a second Matrix holds the user's zoom and pan (pinch with a
 * ScaleGestureDetector between 1x and 3x, drag to pan, double tap steps 1x -> 1.75x -> 3x -> 1x
 * around the tap), and the product is kept inside the view (a picture smaller than the view is
 * centred) and set as the ImageView's matrix. While the picture can still pan, the parent (e.g. a
 * ViewPager) is kept from taking the drag; at an edge it gets it. A single tap is the view's click.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Unlike the library's attacher, this one has fixed zoom levels, no rotation, no fling and no
 * listeners or public scale methods; besides the touch and layout callbacks, update is its only
 * public method.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MIN_SCALE = 1f, MID_SCALE = 1.75f, MAX_SCALE = 3f;
    private static final int EDGE_NONE = -1, EDGE_LEFT = 0, EDGE_RIGHT = 1, EDGE_BOTH = 2;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private int horizontalEdge = EDGE_BOTH;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        if (imageView instanceof PhotoView && ((PhotoView) imageView).attacher != null) {
            scaleType = ((PhotoView) imageView).attacher.scaleType;
        } else if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            scaleType = imageView.getScaleType();
        }
        if (imageView instanceof PhotoView) ((PhotoView) imageView).setAttacher(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
                float scale = getScale();
                if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE * 0.75f || factor > 1f)) {
                    suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    apply();
                }
                return true;
            }
        });
        // This listener has no onFling, so the picture stops as soon as the finger lifts; the
        // library's attacher keeps it sliding with a fling.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) return true;
                suppMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                ViewParent parent = PhotoViewAttacher.this.imageView.getParent();
                boolean sideways = Math.abs(distanceX) > Math.abs(distanceY);
                boolean atEdge = horizontalEdge == EDGE_BOTH
                        || (horizontalEdge == EDGE_LEFT && distanceX < 0)
                        || (horizontalEdge == EDGE_RIGHT && distanceX > 0);
                if (parent != null && sideways && atEdge && e2.getPointerCount() == 1) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < MID_SCALE - 0.01f ? MID_SCALE : scale < MAX_SCALE - 0.01f ? MAX_SCALE : MIN_SCALE;
                // The scale jumps to the target at once, while the library animates a double-tap
                // zoom.
                setScale(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return PhotoViewAttacher.this.imageView.performClick();
            }
        });
        update();
    }

    /** Fits the current drawable anew and drops the zoom and pan. */
    public void update() {
        updateBaseMatrix();
        suppMatrix.reset();
        apply();
    }

    void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null || scaleType == ImageView.ScaleType.MATRIX) return;
        this.scaleType = scaleType;
        update();
    }

    /** Stops following the view's size (a newer attacher has the view). */
    void detach() {
        imageView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) update();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) return false;
        ViewParent parent = v.getParent();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && parent != null) {
            // decided again in onScroll: the parent gets the drag once the picture is at an edge
            parent.requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScale() < MIN_SCALE) {
            // This snaps straight back to 1x, while the library animates the return to its minimum
            // scale.
            setScale(MIN_SCALE, v.getWidth() / 2f, v.getHeight() / 2f);
        }
        return true;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    private void setScale(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        float ws = viewWidth / dw, hs = viewHeight / dh;
        RectF src = new RectF(0, 0, dw, dh), dst = new RectF(0, 0, viewWidth, viewHeight);
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((viewWidth - dw) / 2f, (viewHeight - dh) / 2f);
                break;
            case CENTER_CROP: {
                float s = Math.max(ws, hs);
                baseMatrix.postScale(s, s);
                baseMatrix.postTranslate((viewWidth - dw * s) / 2f, (viewHeight - dh * s) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                float s = Math.min(1f, Math.min(ws, hs));
                baseMatrix.postScale(s, s);
                baseMatrix.postTranslate((viewWidth - dw * s) / 2f, (viewHeight - dh * s) / 2f);
                break;
            }
            case FIT_START:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            case FIT_XY:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            default:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
        }
    }

    /** Keeps the picture inside the view and hands the matrix to the ImageView. */
    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = imageView.getDrawable();
        if (d != null) {
            float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            float dx = 0, dy = 0;
            if (displayRect.height() <= viewHeight) {
                dy = (viewHeight - displayRect.height()) / 2f - displayRect.top;
            } else if (displayRect.top > 0) {
                dy = -displayRect.top;
            } else if (displayRect.bottom < viewHeight) {
                dy = viewHeight - displayRect.bottom;
            }
            if (displayRect.width() <= viewWidth) {
                dx = (viewWidth - displayRect.width()) / 2f - displayRect.left;
                horizontalEdge = EDGE_BOTH;
            } else if (displayRect.left >= 0) {
                dx = -displayRect.left;
                horizontalEdge = EDGE_LEFT;
            } else if (displayRect.right <= viewWidth) {
                dx = viewWidth - displayRect.right;
                horizontalEdge = EDGE_RIGHT;
            } else {
                horizontalEdge = EDGE_NONE;
            }
            if (viewWidth > 0 && viewHeight > 0 && (dx != 0 || dy != 0)) {
                suppMatrix.postTranslate(dx, dy);
                drawMatrix.set(baseMatrix);
                drawMatrix.postConcat(suppMatrix);
            }
        }
        imageView.setImageMatrix(drawMatrix);
    }
}
