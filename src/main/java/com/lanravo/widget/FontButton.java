/*
 * Both constructors end in FontTextView.applyThemeFont, so inflated and code-made buttons get the
 * theme font.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the theme's regular font.
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyThemeFont(this);
    }
}
