package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText in the theme's regular font that reports keys reaching it before the keyboard handles
 * them (such as back closing the keyboard).
 */
public class FontEditText extends EditText {
    private KeyImeChange mKeyImeChangeListener;

    public interface KeyImeChange {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyThemeFont(this);
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        mKeyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (mKeyImeChangeListener != null) {
            mKeyImeChangeListener.onKeyIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
