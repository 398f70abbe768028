package com.lanravo.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that the user cannot swipe; only code changes its page, and its page scrolls can be
 * slowed down by a factor.
 */
public class CustomDisabledViewpager extends ViewPager {
    private ScalingScroller mScroller;

    public CustomDisabledViewpager(Context context) {
        this(context, null);
    }

    public CustomDisabledViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager keeps its Scroller in a private field; a scaling one is put in its place.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            mScroller = new ScalingScroller(context);
            field.set(this, mScroller);
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Scroll duration cannot be changed");
        }
    }

    /**
     * Page scrolls last this many times their normal duration.
     */
    public void setScrollDurationFactor(double factor) {
        if (mScroller != null) {
            mScroller.factor = factor;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private static class ScalingScroller extends Scroller {
        // ViewPager's own interpolator: fast start, gentle stop.
        private static final Interpolator INTERPOLATOR = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };
        double factor = 1;

        ScalingScroller(Context context) {
            super(context, INTERPOLATOR);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
