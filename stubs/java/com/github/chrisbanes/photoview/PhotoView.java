/*
 * Stands in for com.github.chrisbanes.photoview.PhotoView (the PhotoView library), which no
 * registry serves. An ImageView that zooms and pans its picture: it draws with a Matrix that a
 * PhotoViewAttacher keeps (pinch to zoom, drag to pan, double tap to zoom in and back). The
 * scale type given to setScaleType is how the picture first fits (FIT_CENTER by default); the
 * view itself always draws with ScaleType.MATRIX. A PhotoViewAttacher made later for the same
 * view takes over from the view's own one.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new PhotoViewAttacher(this);
    }

    /** Called by a new attacher of this view: it replaces the one before. */
    void setAttacher(PhotoViewAttacher newAttacher) {
        if (attacher != null && attacher != newAttacher) attacher.detach();
        attacher = newAttacher;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // the attacher's constructor runs after ImageView's, which may set a scale type from XML
        if (attacher == null || scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        } else {
            attacher.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) attacher.update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) attacher.update();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && attacher != null) attacher.update();
        return changed;
    }
}
