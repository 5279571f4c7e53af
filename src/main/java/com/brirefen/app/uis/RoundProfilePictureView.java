/*
 * Crops the children that ProfilePictureView draws, the picture, to a centred circle by clipping
 * in dispatchDraw. The view's own background is drawn before its children, so the clip does not
 * reach it.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.facebook.login.widget.ProfilePictureView;

/**
 * Facebook profile picture cropped to the largest circle centred in the view.
 */
public class RoundProfilePictureView extends ProfilePictureView {
    private Path mPath = new Path();

    public RoundProfilePictureView(Context context) {
        super(context);
    }

    public RoundProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rebuilt on every draw from the current size; for example, 120×80 gives radius 40 centred
        // at (60, 40).
        mPath.reset();
        mPath.addCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth(), getHeight()) * 0.5f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
