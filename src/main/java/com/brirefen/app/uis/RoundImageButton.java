/*
 * Clips what ImageButton draws in onDraw, which is the image, to a circle centred in the view
 * whose diameter is the shorter side. The background is drawn before onDraw, so it is not clipped.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton whose image is cropped to the largest circle centred in the view.
 */
public class RoundImageButton extends ImageButton {
    private Path mPath = new Path();

    public RoundImageButton(Context context) {
        this(context, null);
    }

    public RoundImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RoundImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw from the current size, so resizing needs no extra hook; for
        // example, 200×100 gives radius 50 at (100, 50).
        mPath.reset();
        mPath.addCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth(), getHeight()) * 0.5f, Path.Direction.CW);
        // save and restore keep the clip from reaching anything drawn after this view.
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
