/*
 * Paints text with a linear gradient shader sized to the font's height and tilted by an angle in
 * degrees, and rebuilds the shader only when that height changes.
 */
package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class GradientSpan extends CharacterStyle implements UpdateAppearance {
    private LinearGradient mGradient;
    private float mHeight;
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;
    private float mEndX;


    public GradientSpan(int[] colors, float angle) {
        mPositions = new float[colors.length];
        mColors = colors;
        mAngle = angle;
    }

    private float getHeight(TextPaint ds) {
        // Ascent is negative and descent positive; an ascent of -30 and a descent of 8 give 38.
        return (Math.abs(ds.getFontMetrics().descent) + Math.abs(ds.getFontMetrics().ascent));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        float height = getHeight(ds);
        // A zero height leaves the previous shader in place; an unchanged height reuses the cached
        // one.
        if (height != 0 && height != mHeight) {
            mHeight = height;
            float step = 1.0f / (mColors.length - 1);
            for (int i = 0; i < mColors.length; i++) {
                mPositions[i] = i * step;
            }

            if (mAngle > 0) {
                // The end point moves right by height times tan(angle): height 40 at 45 degrees
                // ends at (40, 40). Angles of 0 or below give a vertical gradient.
                mEndX = (float) (mHeight * Math.tan(Math.PI * mAngle / 180.0));
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("(%.1f, %.1f)", mEndX, mHeight));
            }
            else {
                mEndX = 0;
            }
            mGradient = new LinearGradient(0, 0, mEndX, mHeight, mColors, null, Shader.TileMode.CLAMP);
        }
        ds.setShader(mGradient);
    }
}
