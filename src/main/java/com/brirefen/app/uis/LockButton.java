/*
 * Turns every click into a lock toggle. performClick flips the flag, mirrors it in the selected
 * state so a selector drawable can show it, and tells the listener before the normal click
 * handling runs. There is no setter, so the lock starts off and only clicks change it.
 */
package com.brirefen.app.uis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that toggles a lock on each press, shows it as its selected state and tells the
 * listener.
 */
public class LockButton extends ImageButton {

    public interface OnLockListener {
        void onLock(boolean locked);
    }

    private boolean mLocked;
    private OnLockListener mListener;

    public LockButton(Context context) {
        this(context, null);
    }

    public LockButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public LockButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLockListener(OnLockListener listener) {
        mListener = listener;
    }

    public boolean isLocked() {
        return mLocked;
    }

    @Override
    public boolean performClick() {
        mLocked = !mLocked;
        setSelected(mLocked);
        if (mListener != null) {
            mListener.onLock(mLocked);
        }
        // Any OnClickListener and the accessibility click event still run, after the lock listener
        // has seen the new state.
        super.performClick();
        return true;
    }
}
