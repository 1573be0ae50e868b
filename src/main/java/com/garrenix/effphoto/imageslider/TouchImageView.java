/*
 * Draws the picture through a matrix that this view owns. fitToView resets the matrix to a centred
 * fit whenever the bitmap or the view size changes; pinch gestures then post scale changes onto it
 * and one-finger drags post translations. After each scale or drag, keepInView corrects the
 * translation against the mapped picture rectangle. mZoom holds the scale relative to the fitted
 * state, and mLastX/mLastY carry the previous touch position from one event to the next.
 * canScrollHorizontally reads the same mapped rectangle to report whether any pan room is left.
 */
package com.garrenix.effphoto.imageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for one full-screen picture: it starts fitted and centred, pinching zooms it
 * (1× to 4×) around the fingers, and a zoomed picture is panned with one finger without leaving a
 * gap at its edges. While the picture can still pan sideways the pager does not turn the page.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted picture, not the absolute matrix scale; fitToView puts it back
     * to 1.
     */
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so that mZoom times factor stays within 1 to MAX_ZOOM. For
                // example, with mZoom at 3 and a gesture factor of 2: min(2, 4/3) gives 1.333,
                // max(1/3, 1.333) keeps 1.333, and mZoom becomes exactly 4.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                mZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects the current
        // gesture.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No pan happens during a pinch or with several fingers down, but the last
                // position is still updated below, so the next one-finger move does not jump.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on panning from where it is
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(stay);
                mLastY = event.getY(stay);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = imageRect();
        if (r == null) return false;
        // The 0.5 px tolerance stops float rounding from reporting scroll room when an edge sits
        // exactly on the view edge, as it does for a fitted picture.
        return direction > 0 ? r.right > getWidth() + 0.5f : r.left < -0.5f;
    }

    private void fitToView() {
        Drawable d = getDrawable();
        mZoom = 1f;
        mMatrix.reset();
        // Without a sized drawable or before layout, the matrix stays identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales uniformly so the whole picture fits and is centred; this fitted scale
            // is the baseline that mZoom 1 means.
            mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    /** A picture narrower (lower) than the view is centred; a larger one keeps the view covered. */
    private void keepInView() {
        RectF r = imageRect();
        if (r == null) return;
        // Example with a view 1000 wide: a picture mapped to 50..1250 (wider than the view) has
        // left > 0, so dx = -50 pins its left edge at 0; a picture mapped to 300..1100 (800 wide)
        // gets dx = (1000-800)/2 - 300 = -200.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    /**
     * Returns the drawable's bounds in view coordinates under the current matrix, or null with no
     * drawable.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }
}
