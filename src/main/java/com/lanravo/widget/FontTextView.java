package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.FontManager;

/**
 * TextView in the theme's regular font that can paint its text with a vertical colour gradient and
 * thicken it with a stroke.
 */
public class FontTextView extends TextView {
    private int[] mGradientColors;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeFont(this);
    }

    /**
     * Colours of an integer array resource, top to bottom; 0 removes the gradient.
     */
    public void setGradient(int colorsArrayRes) {
        mGradientColors = colorsArrayRes == 0 ? null : getResources().getIntArray(colorsArrayRes);
        invalidate();
    }

    /**
     * Width in pixels of the outline drawn around the glyphs in the text colour; 0 draws none.
     */
    public void setStrokeWidth(float width) {
        getPaint().setStrokeWidth(width);
        getPaint().setStyle(width > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setShader(mGradientColors == null || mGradientColors.length < 2 ? null
                : new LinearGradient(0, getTotalPaddingTop(), 0, getHeight() - getTotalPaddingBottom(),
                        mGradientColors, null, Shader.TileMode.CLAMP));
        super.onDraw(canvas);
    }

    /**
     * Gives the view the font the theme names under fontRegular (fonts/NAME.otf). Without a theme
     * or the font file the view keeps its font.
     */
    static void applyThemeFont(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        Context context = view.getContext();
        try {
            String name = ReactStyleManagerModule.getFontForConstant("fontRegular", context);
            Typeface font = name == null ? null : FontManager.instance(context).getFont("fonts/" + name + ".otf");
            if (font != null) {
                view.setTypeface(font);
            }
        } catch (RuntimeException e) {
            ContraUtils.log(FontTextView.class.getSimpleName(), "e", e, "No theme font");
        }
    }
}
