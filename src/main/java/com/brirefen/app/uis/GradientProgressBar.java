/*
 * Draws a circular progress ring in three layers: a soft shadow circle, a white track, and an arc
 * stroked with a rainbow sweep gradient. The arc's length is the progress fraction of a full turn.
 * Progress, blur radius and stroke width come from XML attributes and are copied into the paints
 * once in init, and the view is measured square from its width. The arc ends at the top and grows
 * counter-clockwise as progress rises.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.brirefen.app.R;

public class GradientProgressBar extends View {
    private float mBlurRadius, mStrokeWidth;
    private Paint mBlurPaint, mBackgroundPaint, mGradientPaint;
    private RectF mGradientRect;
    private float mRadius, mAngle;
    private SweepGradient mSweepGradient;
    private Matrix mGradientMatrix;

    public GradientProgressBar(Context context) {
        this(context, null);
    }

    public GradientProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GradientProgressBar);
        // The paints below copy these values once, so they must be set before the paints are built.
        setProgress(a.getFloat(R.styleable.GradientProgressBar_gradientValue, 0));
        setBlurRadius(a.getDimension(R.styleable.GradientProgressBar_gradientBlurRadius, 0));
        setStrokeWidth(a.getDimension(R.styleable.GradientProgressBar_gradientStrokeWidth, 0));
        a.recycle();

        mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlurPaint.setStyle(Paint.Style.STROKE);
        mBlurPaint.setColor(0xFF000100);
        // setAlpha after setColor replaces the colour's alpha with 12 of 255, which gives a faint
        // shadow.
        mBlurPaint.setAlpha(12);
        mBlurPaint.setStrokeWidth(mStrokeWidth);
        // The layout editor preview skips the blur.
        if(!isInEditMode()) {
            mBlurPaint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
        }
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setStrokeWidth(mStrokeWidth);
        mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGradientPaint.setStyle(Paint.Style.STROKE);
        mGradientPaint.setColor(Color.RED);
        mGradientPaint.setStrokeWidth(mStrokeWidth);
        // Centred at the origin, and onDraw moves it to the view centre. Red at both 0 and 1 makes
        // the colours meet without a seam.
        mSweepGradient = new SweepGradient(0, 0, new int[]{0XFFD10000, 0XFFE337A8, 0XFFA0A9F7, 0XFF00FDF8, 0XFFFCE634, 0XFFD10000}, new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f});
        mGradientPaint.setShader(mSweepGradient);
        mGradientRect = new RectF();
        mGradientMatrix = new Matrix();
        // BlurMaskFilter is not supported on hardware-accelerated layers, so the view draws in
        // software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mSweepGradient.getLocalMatrix(mGradientMatrix);
        // setTranslate replaces the whole local matrix. The width is used for both axes because
        // the view is square.
        mGradientMatrix.setTranslate(getMeasuredWidth() * 0.5f, getMeasuredWidth() * 0.5f);
        mSweepGradient.setLocalMatrix(mGradientMatrix);

        // The radius leaves room for the blur: a width of 200 with a blur of 10 gives a radius of
        // 90.
        mRadius = getMeasuredWidth() * 0.5f - mBlurRadius;
        mGradientRect.set(getMeasuredWidth() * 0.5f - mRadius, getMeasuredWidth() * 0.5f - mRadius, getMeasuredWidth() * 0.5f + mRadius, getMeasuredWidth() * 0.5f + mRadius);
        canvas.drawCircle(getMeasuredWidth() * 0.5f, getMeasuredWidth() * 0.5f, mRadius, mBlurPaint);
        canvas.drawCircle(getMeasuredWidth() * 0.5f, getMeasuredWidth() * 0.5f, mRadius, mBackgroundPaint);
        // The arc sweeps from -90 minus the angle up to -90. Progress 0.25 runs from -180 to -90
        // degrees, that is from 9 o'clock up to 12 o'clock.
        canvas.drawArc(mGradientRect, -90 - mAngle, mAngle, false, mGradientPaint);
    }

    public void setProgress(float progress) {
        // Exactly 1 maps to a full circle, and other values wrap: 0.3 gives 108, 1.25 gives 90 and
        // 2.0 gives 0.
        mAngle = (progress == 1.0f) ? 360.0f : progress * 360.0f % 360.0f;
        invalidate();
    }
    public float getProgress() {
        // Reads back the wrapped value, so after setProgress(1.25) this returns 0.25.
        return (mAngle * 1.0f) / 360.0f;
    }

    public void setBlurRadius(float radius) {
        // Also shrinks the ring radius computed in the next onDraw.
        mBlurRadius = radius;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // make the view square, sized from the width spec
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(
                parentWidth,
                parentWidth
        );
    }


}
