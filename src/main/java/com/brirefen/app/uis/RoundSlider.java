/*
 * Draws a track ring, an accent arc and a thumb, and turns touches into a fraction of a turn. The
 * stored progress runs opposite to the drawing, so progress 0 shows a full ring and progress 1 an
 * empty one. A touch gives the drawn fraction from the finger's angle, and that fraction goes
 * through setProgress as 1 minus itself. setProgress then clamps, redraws and reports the drawn
 * fraction.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brirefen.app.R;

/**
 * Circular slider. The thumb sits (1 - progress) of a turn clockwise from 12 o'clock, and the
 * listener gets that value, 1 - getProgress(), on every setProgress and drag.
 */
public class RoundSlider extends View {

    public interface OnSliderChangeListener {
        void onChange(float value);
    }

    private float mProgress;
    private float mStrokeWidth, mThumbRadius;
    private Paint mTrackPaint, mArcPaint, mThumbPaint;
    private RectF mRect = new RectF();
    private OnSliderChangeListener mListener;

    public RoundSlider(Context context) {
        this(context, null);
    }

    public RoundSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stroke of 4 dp and thumb radius of 12 dp, converted to pixels once for this display.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mThumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setColor(0x33021043);
        mArcPaint = new Paint(mTrackPaint);
        mArcPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setOnChangeListener(OnSliderChangeListener listener) {
        mListener = listener;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        // Out-of-range values become the nearest end; for example, 1.3 is stored as 1 and the
        // listener gets 0. The listener fires even if the value is unchanged.
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
        if (mListener != null) {
            mListener.onChange(1 - mProgress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() * 0.5f, cy = getHeight() * 0.5f;
        // The ring is inset by the thumb radius so the thumb stays inside the view; for example, a
        // 200×200 view with a 30 px thumb gives radius 70.
        float radius = Math.min(cx, cy) - mThumbRadius;
        float sweep = (1 - mProgress) * 360f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);
        canvas.drawArc(mRect, -90, sweep, false, mArcPaint);
        // Canvas angles start at 3 o'clock, so 90 degrees are taken off to start at 12; a sweep of
        // 90 puts the thumb at 3 o'clock.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider neither reacts to touches nor consumes them, so the parent may handle
        // them.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from stealing the drag until up or cancel; with no
                // break, the press also falls through and sets the value.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                // Clockwise angle from 12 o'clock as a fraction of a turn.
                double angle = Math.atan2(event.getX() - getWidth() * 0.5f, getHeight() * 0.5f - event.getY());
                // atan2 returns -π to π; as a fraction of a turn plus 1, modulo 1, that becomes 0
                // to 1, so a touch straight left of centre gives -π/2, then 0.75.
                float value = (float) ((angle / (2 * Math.PI) + 1) % 1);
                float old = 1 - mProgress;
                // Crossing 12 o'clock stops at the nearer end instead of jumping round.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(value - old) > 0.5f) {
                    // Only moves are limited, so a press can still jump anywhere; for example, a
                    // drag from 0.95 past 12 o'clock to 0.02 differs by 0.93 and stays at 1.
                    value = old > 0.5f ? 1f : 0f;
                }
                setProgress(1 - value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
