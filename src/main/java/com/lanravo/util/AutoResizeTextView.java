/*
 * Remembers the size given by setTextSize or the constructor as the largest size, and sets
 * mNeedsResize whenever the text, the size, the minimum or the view's size changes. The next
 * onLayout then measures the text with StaticLayout at shrinking sizes and applies the first size
 * that fits. It applies that size through TextView's own setTextSize, so the largest size is kept.
 */
package com.lanravo.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size it was given down to a minimum, until the text
 * fits its width, height and line limit.
 */
public class AutoResizeTextView extends TextView {
    private float mMaxTextSize;
    /**
     * Default minimum of 20 pixels; every size in this class is in pixels.
     */
    private float mMinTextSize = 20;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    /**
     * Smallest text size in pixels.
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize() returns pixels whatever unit was passed, so mMaxTextSize is always in
        // pixels.
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedsResize = mNeedsResize || w != oldw || h != oldh;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mNeedsResize || changed) {
            // The text must fit the space left inside the compound padding, which includes any
            // compound drawables.
            resize(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resize(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        // Cleared only past the early return, so a zero-size or empty view tries again at its next
        // layout.
        mNeedsResize = false;
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Steps down 1 pixel at a time from the largest size; with a maximum of 40.5 and nothing
        // fitting, the loop stops at 19.5 and Math.max then applies 20.
        while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
            size -= 1;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // A max-lines value below 1 counts as one line.
        return layout.getLineCount() <= Math.max(1, getMaxLines()) && layout.getHeight() <= height;
    }
}
