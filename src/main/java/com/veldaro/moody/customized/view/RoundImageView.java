package com.veldaro.moody.customized.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to the largest circle that fits inside its padding,
 * used for profile photos and comment faces.
 */
public class RoundImageView extends ImageView {

    /**
     * Kept as a field and reset on each draw, so onDraw allocates no Path.
     */
    private final Path mClip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        mClip.reset();
        // A 200x100 view with no padding gets a circle centred at (100, 50) with radius 50.
        mClip.addCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // Restores the canvas to its state before the clip, so drawing after this view's content
        // is not clipped.
        canvas.restoreToCount(save);
    }
}
