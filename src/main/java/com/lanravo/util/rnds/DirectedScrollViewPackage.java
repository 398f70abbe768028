/*
 * Registers one view manager with React and no native modules. The view is a FrameLayout that
 * decides in onInterceptTouchEvent whether a gesture has become a drag. Once it has, the rest of
 * the gesture goes to onTouchEvent, which scrolls by each move's delta on both axes, and the
 * scrollTo override keeps the offset within the children.
 */
package com.lanravo.util.rnds;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Gives React the "DirectedScrollView" component: a container that scrolls its children both
 * horizontally and vertically with one drag.
 */
public class DirectedScrollViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new DirectedScrollViewManager());
    }

    static class DirectedScrollViewManager extends ViewGroupManager<DirectedScrollView> {
        @Override
        public String getName() {
            // The component name React code uses to create this view.
            return "DirectedScrollView";
        }

        @Override
        protected DirectedScrollView createViewInstance(ThemedReactContext reactContext) {
            return new DirectedScrollView(reactContext);
        }
    }

    static class DirectedScrollView extends FrameLayout {
        private final int mTouchSlop;
        private float mLastX;
        private float mLastY;
        private boolean mDragging;

        DirectedScrollView(Context context) {
            super(context);
            // Touch slop in pixels for this device's density.
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // mLastX and mLastY are only set on down here, so this is the straight-line
                // distance from the down point; with slop 16, a move of (10, 13) gives about 16.4
                // and is intercepted.
                mDragging = Math.hypot(event.getX() - mLastX, event.getY() - mLastY) > mTouchSlop;
            }
            return mDragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // The previous point minus the current one, so dragging the finger right or down
                // moves the content right or down under it.
                scrollBy((int) (mLastX - event.getX()), (int) (mLastY - event.getY()));
            }
            mLastX = event.getX();
            mLastY = event.getY();
            // Returning true keeps the rest of the gesture here, even when no child took the down
            // event.
            return true;
        }

        /** Keeps the scroll within the children's extent. */
        @Override
        public void scrollTo(int x, int y) {
            // The extent is the farthest right and bottom edge over all children; View.scrollBy
            // also goes through scrollTo, so drags are clamped here too.
            int right = 0;
            int bottom = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                right = Math.max(right, child.getRight());
                bottom = Math.max(bottom, child.getBottom());
            }
            // min caps at content size minus view size, and max then pins to 0, which also covers
            // content smaller than the view; with children reaching 1500 and width 1000, x 700
            // becomes 500.
            super.scrollTo(Math.max(0, Math.min(x, right - getWidth())), Math.max(0, Math.min(y, bottom - getHeight())));
        }
    }
}
