package com.brirefen.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirefen.app.R;
import com.brirefen.app.utils.FontUtils;

/**
 * TextView whose typeface is the asset font named by app:customFont, fonts/GothamBook.otf by
 * default.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(this, attrs);
    }

    /**
     * Sets the font named by app:customFont on any text view (FontButton too).
     */
    static void applyFont(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String font = a.getString(R.styleable.FontTextView_customFont);
        a.recycle();
        if (!view.isInEditMode()) {
            view.setTypeface(FontUtils.getTypeFace(view.getContext(), font != null ? font : "fonts/GothamBook.otf"));
        }
    }
}
