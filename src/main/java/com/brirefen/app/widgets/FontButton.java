package com.brirefen.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose typeface is the asset font named by app:customFont, fonts/GothamBook.otf by
 * default.
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontTextView.applyFont(this, attrs);
    }
}
