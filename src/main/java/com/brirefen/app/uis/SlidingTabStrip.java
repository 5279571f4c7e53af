/*
 * Draws an accent bar under the tab buttons of a container by measuring their window positions at
 * draw time, relative to this view. setContainer supplies the buttons. The position and offset
 * come from setSelectedPosition, or from the pager listener that setViewPager adds. Each change
 * only invalidates, and onDraw does all the measuring. Because window coordinates are used, the
 * strip and the tabs need only share a window, not a parent.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;

/**
 * Thin bar laid out under a row of tab buttons: fills its height under the button at the selected
 * position, slid towards the next one by the offset, and follows a pager's scrolling.
 */
public class SlidingTabStrip extends View {
    /**
     * Its children, in order, are the tabs, indexed directly by the position.
     */
    private ViewGroup mContainer;
    private int mPosition;
    /**
     * Fraction from 0 to 1 of the way toward the next tab, as a pager reports it while scrolling.
     */
    private float mOffset;
    private Paint mPaint;
    private int[] mLocation = new int[2];
    private int[] mChildLocation = new int[2];

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setViewPager(final ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The pager reports the page on the left and how far it has moved past it, which
                // maps straight onto the position and offset.
                setSelectedPosition(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling settles, the bar snaps to the current item with no offset.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    setSelectedPosition(pager.getCurrentItem(), 0f);
                }
            }
        });
        // Places the bar at once, before any scroll event arrives.
        setSelectedPosition(pager.getCurrentItem(), 0f);
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
        invalidate();
    }

    public void setSelectedPosition(int position, float offset) {
        mPosition = position;
        mOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before a container is set or while the position falls outside its
        // children.
        if (mContainer == null || mPosition < 0 || mPosition >= mContainer.getChildCount()) {
            return;
        }
        getLocationInWindow(mLocation);
        View child = mContainer.getChildAt(mPosition);
        child.getLocationInWindow(mChildLocation);
        float left = mChildLocation[0] - mLocation[0];
        float width = child.getWidth();
        View next = mContainer.getChildAt(mPosition + 1);
        // getChildAt returns null past the last child, so the last tab never slides; for example,
        // a tab at 0 and 100 wide with the next at 100 and 150 wide, at offset 0.4, gives left 40
        // and width 120.
        if (next != null && mOffset > 0) {
            next.getLocationInWindow(mChildLocation);
            left += (mChildLocation[0] - mLocation[0] - left) * mOffset;
            width += (next.getWidth() - width) * mOffset;
        }
        canvas.drawRect(left, 0, left + width, getHeight(), mPaint);
    }
}
