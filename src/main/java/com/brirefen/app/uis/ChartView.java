/*
 * Draws a list of float values as a smooth line stroked in rainbow colours over a faint diagonal
 * gradient, with a numeric scale down both edges. When interactive, it also shows a bubble with
 * the value interpolated under the finger. setValues stores the list and derives an integer y
 * range padded by one unit, addValue widens that range, and draw maps every value into the view
 * through it. Touch events only record the finger's x and request a redraw, and draw turns that x
 * into a point on the curve.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brirefen.app.utils.FontUtils;

import java.util.List;

public class ChartView extends View {
    private static final String TAG = "ChartView";
    private Paint mGradientBackground, mRainbowPaint;
    private Path mPath;
    /**
     * Kept by reference; addValue appends to this same list.
     */
    private List<Float> mValues;
    /**
     * Integer y-axis bounds, padded one unit beyond the data, with the minimum clamped at 0.
     */
    private int mMinValue, mMaxValue;
    private float mRainbowStrokeWidth;
    /**
     * Bezier control points, overwritten for each segment in draw.
     */
    private float mA0x, mA0y, mA1x, mA1y;
    private float mValueRadius, mValueStrokeWidth;

    private boolean mInteractive;
    /**
     * Finger position; a posX of -1 means no touch is active.
     */
    private float posX, posY;
    private Paint mMaskPaint;
    private Paint mScaleTextPaint;
    private float mScaleTextSize;
    private Paint mValueBackgroundPaint, mValuePaint;
    private Rect mValueBounds;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mGradientBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGradientBackground.setStyle(Paint.Style.FILL);

        mRainbowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRainbowPaint.setStyle(Paint.Style.STROKE);
        mRainbowStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mRainbowPaint.setStrokeWidth(mRainbowStrokeWidth);

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setColor(Color.WHITE);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mPath = new Path();

        mScaleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        mScaleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScaleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mScaleTextPaint.setColor(0x4C021043);
        mScaleTextPaint.setTextSize(mScaleTextSize);

        mValueRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        mValueStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        mValueBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueBackgroundPaint.setStyle(Paint.Style.FILL);
        mValueBackgroundPaint.setColor(Color.WHITE);
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mValuePaint.setColor(0xFF021043);
        mValuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,  13.3f, getResources().getDisplayMetrics()));
        mValuePaint.setTypeface(FontUtils.getTypeFace(getContext(), "fonts/GothamBook.otf"));
        mValueBounds = new Rect();
        // No touch until the first touch event arrives.
        posX = -1;
    }

    public void setValues(List<Float> values) {
        mValues = values;
        // Start from the extreme ints so the first value sets both bounds.
        mMinValue = Integer.MAX_VALUE;
        mMaxValue = Integer.MIN_VALUE;

        for (int i = 0; i < mValues.size(); i++) {
            // The cast truncates, so 3.7 counts as 3 and 8.9 as 8.
            mMinValue = (int)Math.min(mMinValue, mValues.get(i)); //Min value of values
            mMaxValue = (int)Math.max(mMaxValue, mValues.get(i)); //Max value of values
        }

        // Pad by one on each side: values 3.7 to 8.9 give a range of 2 to 9.
        mMinValue = Math.max(0, mMinValue - 1);
        mMaxValue = mMaxValue + 1;
        invalidate();
    }

    public void addValue(float value) {
        // Throws NullPointerException if setValues has not been called yet, because mValues is
        // then null.
        mValues.add(value);
        if(value > mMaxValue) {
            // Widens only, with the same truncate-and-pad rule as setValues: 12.4 over a max of 10
            // sets the max to 13.
            mMaxValue = (int)(value + 1);
        }
        if(value < mMinValue) {
            mMinValue = Math.max(0, (int) value - 1);
        }
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // White at low alpha fading to fully transparent, from the top-left corner to the
        // bottom-right.
        mGradientBackground.setShader(new LinearGradient(0, 0, w, h, 0x33FFFFFF, 0X00FFFFFF, Shader.TileMode.CLAMP));

        int[] shader_color = {0xFF7AFD97, 0xFF00FDF8, 0xFFA0A9F7, 0xFFE337A8, 0xFFD10000};
        // The gradient is built along y over the view's width, and its local matrix is then
        // rotated 90 degrees so the colours change along x. MIRROR tiling covers the negative
        // coordinates that the rotation maps the view into.
        mRainbowPaint.setShader(new LinearGradient(0, 0, 0, w, shader_color, null, Shader.TileMode.MIRROR));
        Matrix matrix = new Matrix();
        mRainbowPaint.getShader().getLocalMatrix(matrix);
        matrix.setRotate(90);

        mRainbowPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mGradientBackground);

        if (mValues != null && mValues.size() >= 1) {
            // The first point sits at x=0 and the last at the right edge; for example, 5 values on
            // 400 px are 100 px apart.
            float stepX = canvas.getWidth() * 1.f / ((mValues.size() - 1) * 1.f);
            // Pixels per value unit; for example, a range of 2 to 9 on 350 px gives 50.
            float stepY = canvas.getHeight() * 1.f / ((mMaxValue - mMinValue) * 1.0f);

            float cursorVal, cursorNextVal;
            cursorVal = mValues.get(0) - mMinValue;
            mPath.reset();
            mPath.moveTo(0, canvas.getHeight() - stepY * cursorVal);
            for (int i = 0; i < mValues.size() - 1; i++) {
                cursorVal = mValues.get(i) - mMinValue;
                cursorNextVal = mValues.get(i + 1) - mMinValue;
                // Both control points sit halfway across the segment, the first at the start
                // height and the second at the end height, which gives an S-shaped ease between
                // neighbouring points.
                mA0x = i * stepX + 0.5f * stepX;
                mA0y = canvas.getHeight() - stepY * cursorVal;
                mA1x = i * stepX + 0.5f * stepX;
                mA1y = canvas.getHeight() - stepY * cursorNextVal;

                mPath.cubicTo(mA0x, mA0y, mA1x, mA1y, (i + 1) * stepX, canvas.getHeight() - stepY * cursorNextVal);
                if (isInteractive()) {
                    // Interactive mode marks each point with a small circle, and moveTo returns
                    // the pen to the segment's end so the next cubic continues from the curve and
                    // not from the circle's contour.
                    mPath.addCircle(i * stepX, canvas.getHeight() - stepY * cursorVal, mRainbowStrokeWidth, Path.Direction.CW);
                    mPath.moveTo((i + 1) * stepX, canvas.getHeight() - stepY * cursorNextVal);
                }
            }

            canvas.drawPath(mPath, mRainbowPaint);

            // Labels every unit, every 10 units once the range is over 10, or every 100 once it is
            // over 100; a range of 2 to 9 labels 2 through 8.
            int scale = mMaxValue - mMinValue;
            int step = 1;
            if(scale > 10) {
                step = 10;
            }
            if(scale > 100) {
                step = 100;
            }
            for (int i = 0; i < scale; i=i+step) {
                // The label's y is clamped to stay one text size inside the top and bottom edges;
                // the left label sits one text size from the left and the right label two text
                // sizes from the right.
                canvas.drawText(Integer.toString(mMinValue + i), mScaleTextSize, Math.min(canvas.getHeight() -  mScaleTextSize, Math.max(mScaleTextSize, canvas.getHeight() - i * stepY)), mScaleTextPaint);
                canvas.drawText(Integer.toString(mMinValue + i), canvas.getWidth() - mScaleTextSize * 2, Math.min(canvas.getHeight() -  mScaleTextSize, Math.max(mScaleTextSize, canvas.getHeight() - i * stepY)), mScaleTextPaint);
            }

            if(isInteractive() && posX > -1) {
                mValueBackgroundPaint.setColor(0xFF91A2D8);
                // Maps the touch x to the point at or left of it, the points being stepX apart,
                // e.g. x=250 of 400 with 5 values gives index 2.
                int pos =  (int)Math.floor(posX * 1.0f / canvas.getWidth() * 1.0f * (mValues.size() - 1));
                // touch may lie outside the view while dragging
                pos = Math.max(0, Math.min(mValues.size() - 1, pos));
                // Interpolates linearly toward the right-hand neighbour. With stepX 100 and posX
                // 250, pos is 2 and the fraction is 0.5, so the result lies halfway between values
                // 2 and 3. The last point has no neighbour, so it uses its own value.
                cursorVal = mValues.get(pos) - mMinValue;
                if(pos < mValues.size()-1) {
                    cursorNextVal = mValues.get(pos + 1) - mMinValue;
                } else {
                    cursorNextVal = cursorVal;
                }

                cursorVal = cursorVal + (cursorNextVal - cursorVal) * Math.max(0, (posX - pos * stepX) / stepX);
                posY = canvas.getHeight() - stepY * cursorVal;
                // Clamps the bubble so its outer ring stays inside the view. This overwrites posX,
                // so a redraw without a new touch uses the clamped x.
                posX = Math.min(canvas.getWidth() - (mValueRadius + mValueStrokeWidth), Math.max(mValueRadius + mValueStrokeWidth, posX));
                posY = Math.min(canvas.getHeight() - (mValueRadius + mValueStrokeWidth), Math.max(mValueRadius + mValueStrokeWidth, posY));
                canvas.drawCircle(posX, posY, mValueRadius + mValueStrokeWidth, mValueBackgroundPaint);
                mValueBackgroundPaint.setColor(Color.WHITE);
                canvas.drawCircle(posX, posY, mValueRadius, mValueBackgroundPaint);

                // One decimal in the default locale, centred horizontally; half the text size
                // below posY roughly centres it vertically.
                String sValue = String.format("%.1f", mMinValue + cursorVal);
                mValuePaint.getTextBounds(sValue, 0, sValue.length(), mValueBounds);
                canvas.drawText(sValue, posX - mValueBounds.width() * 0.5f, posY + mValuePaint.getTextSize() * 0.5f, mValuePaint);
            }
        }
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public void setInteractive(boolean interactive) {
        mInteractive = interactive;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                posX = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                posX = event.getX();
                invalidate();
                break;

        }
        // Consumes every event, including unhandled actions, so the view keeps getting the whole
        // gesture; draw shows the bubble only while interactive is set.
        return true;
    }
}
