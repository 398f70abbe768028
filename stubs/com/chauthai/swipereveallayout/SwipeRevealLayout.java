// Stand-in for SwipeRevealLayout: the first child is the secondary view, laid at the right edge
// behind the second child, the main view; dragging the main view left reveals the secondary view,
// and on release it opens past half way, else closes.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    /**
     * Only onSlide is declared; the library's SwipeListener also has onOpened and onClosed, which
     * no code here can call.
     */
    public interface SwipeListener {
        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    public static class SimpleSwipeListener implements SwipeListener {
        @Override
        public void onSlide(SwipeRevealLayout view, float slideOffset) {
        }
    }

    /** Told when a drag or close changes the state; set by ViewBinderHelper. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout view, boolean opened);
    }

    private final int mTouchSlop;
    private SwipeListener mSwipeListener;
    private StateListener mStateListener;
    private boolean mOpened;
    private boolean mDragging;
    private float mDownX;
    private float mDownTranslation;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        mSwipeListener = listener;
    }

    void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    /**
     * The main view jumps straight to its place, whereas the library's open(boolean) and
     * close(boolean) can animate the slide.
     */
    public void open() {
        setOpened(true, true);
    }

    public void close() {
        setOpened(false, true);
    }

    /** Sets the state; notify false (a recycled row being rebound) tells no listener. */
    void setOpened(boolean opened, boolean notify) {
        boolean changed = opened != mOpened;
        mOpened = opened;
        slideTo(opened ? -secondaryWidth() : 0, notify && changed);
        if (notify && changed && mStateListener != null) mStateListener.onStateChanged(this, opened);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The secondary view is always laid at the right edge; the library's drag edge setting,
        // which can put it at the left instead, does not exist here.
        View secondary = getChildCount() > 1 ? getChildAt(0) : null;
        if (secondary != null) {
            int width = secondary.getMeasuredWidth();
            int childRight = right - left - getPaddingRight();
            secondary.layout(childRight - width, secondary.getTop(), childRight, secondary.getBottom());
        }
        if (!mDragging) slideTo(mOpened ? -secondaryWidth() : 0, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging = true;
                slideTo(mDownTranslation + ev.getX() - mDownX, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return true;
                mDragging = false;
                boolean open = slideOffset() > 0.5f;
                if (open == mOpened) slideTo(open ? -secondaryWidth() : 0, true);
                setOpened(open, true);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startDrag(MotionEvent ev) {
        mDownX = ev.getX();
        mDragging = false;
        View main = mainView();
        mDownTranslation = main == null ? 0 : main.getTranslationX();
    }

    private void slideTo(float translation, boolean notify) {
        View main = mainView();
        if (main == null) return;
        main.setTranslationX(Math.max(-secondaryWidth(), Math.min(0, translation)));
        if (notify && mSwipeListener != null) mSwipeListener.onSlide(this, slideOffset());
    }

    private float slideOffset() {
        View main = mainView();
        int width = secondaryWidth();
        return main == null || width == 0 ? (mOpened ? 1f : 0f) : -main.getTranslationX() / width;
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int secondaryWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }
}
