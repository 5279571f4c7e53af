/*
 * An ImageButton that draws three white ring outlines over its image and moves two of them by
 * random amounts on every draw, so the rings jitter each time the view redraws. The largest
 * possible shift comes from the circleOffset attribute. onMeasure grows the view by twice that
 * offset so the rings have room to move.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.brirefen.app.R;

public class CircleButton extends ImageButton {
    private float mCircleOffset;
    private float[] mCenters;
    private Paint mCirclePaint;
    private int mCount;
    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleButton);
        // The circle offset is read as a dimension, defaulting to 0.
        setCircleOffset(a.getDimension(R.styleable.CircleButton_circleOffset, 0));
        a.recycle();

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    private void setCircleOffset(float offset) {
        mCircleOffset = offset;
        // The three entries match the three rings drawn in onDraw, from left to right.
        mCenters = new float[]{ -mCircleOffset, 0, mCircleOffset};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Counts the draw calls.
        mCount++;
        for(int i =0; i < 3; i++) {
            // Ring 1 stays centred, ring 0 moves up-left and ring 2 down-right, each axis by its
            // own random fraction of the offset. The radius is half the width minus the offset: a
            // 100 px width with offset 8 gives radius 42, so a shift of up to 8 keeps the ring
            // within 50 px of the centre.
            canvas.drawCircle(
                    (float) (canvas.getWidth() * 0.5 + (i - 1) * Math.random() * mCircleOffset),
                    (float) (canvas.getHeight() * 0.5f + (i -1 ) *Math.random() * mCircleOffset),
                    canvas.getWidth() * 0.5f - mCircleOffset,
                    mCirclePaint
            );
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Built from the width only: a measured width of 84 px with offset 8 becomes a 100 by 100
        // view.
        final int desired = (int)(getMeasuredWidth() + mCircleOffset * 2.0f);
        setMeasuredDimension(desired, desired);
    }
}
