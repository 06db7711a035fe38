package com.veldaro.moody.customized.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture starts fitted to the view and zooms with a pinch, from that fit up
 * to setMaxZoom times it, and pans while zoomed. A single tap still clicks the view. While not
 * zoomed the parent (a ViewPager) may take horizontal swipes; while zoomed the view keeps the
 * touches.
 */
public class TouchImageView extends ImageView {

    private Matrix mMatrix;
    /** Zoom relative to the fitted picture, 1 = fitted. */
    private float mZoom = 1f;
    private float mMaxZoom = 3f;
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mTapDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to [1, mMaxZoom]. At zoom 2.5 with a scale factor of 1.5 and
                // a maximum of 3, zoom becomes 3 and factor 1.2.
                float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                // Scaling about the focus point keeps the spot between the fingers still on
                // screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }
        });
        // The view has no size yet, so this only resets the matrix. The real fit happens in
        // onSizeChanged.
        fitImage();
    }

    /**
     * A maximum below the current zoom takes effect at the next pinch step.
     */
    public void setMaxZoom(float x) {
        mMaxZoom = x;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // also called from ImageView's constructor, before mMatrix exists
        if (mMatrix != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the picture to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        mZoom = 1f;
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            mMatrix.reset();
            setImageMatrix(mMatrix);
            return;
        }
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // A 1000x500 picture in a 500x500 view gets scale 0.5 and is shifted down 125 to centre
        // it.
        float scale = Math.min((float) vw / dw, (float) vh / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        setImageMatrix(mMatrix);
    }

    /** Centres the picture on an axis where it is smaller than the view, else keeps the view covered. */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        // Content 300 wide starting at 50 in a 500 view moves by 50, to start at 100. Content
        // wider than the view is moved only to close a gap at an edge.
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // The parent may intercept only while the picture is at its fitted size, so swipes
                // page only when not zoomed.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch starts: keep the parent from taking it as a swipe
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // go on panning from a finger that stays down
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                // Only two fingers are considered. If the lifted pointer has index 0, panning
                // continues from index 1, otherwise from index 0.
                mLastX = event.getX(stay);
                mLastY = event.getY(stay);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // The last position is updated even when not panning, so a pan right after a pinch
                // does not jump.
                if (!mScaleDetector.isInProgress() && mZoom > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
