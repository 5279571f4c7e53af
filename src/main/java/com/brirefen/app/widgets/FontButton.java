package com.brirefen.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.brirefen.app.R;
import com.brirefen.app.utils.FontUtils;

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
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontButton);
        String font = a.getString(R.styleable.FontButton_customFont);
        a.recycle();
        if (!isInEditMode()) {
            setTypeface(FontUtils.getTypeFace(context, font != null ? font : "fonts/GothamBook.otf"));
        }
    }
}
