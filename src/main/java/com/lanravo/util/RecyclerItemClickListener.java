/*
 * Watches touches on a RecyclerView's items and reports presses, taps and drags out of a pressed
 * item to a listener, without consuming any event. A press records the item and its bounds, moves
 * keep those bounds aligned with the item as it scrolls, a release inside them counts as a click
 * and a move outside them as a swipe outside. The recorded rectangle, height and view carry this
 * state from one event to the next.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;
    private final BaseItemClickListener listener;
    private Rect viewOccupiedSpace;
    private int viewHeight;
    private View currentView;

    public RecyclerItemClickListener(Context context, BaseItemClickListener listener) {
        this.listener = listener;
        // onDown returns true so the detector reports every ACTION_DOWN as handled, which
        // isTouchDown relies on.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Runs before the checks below so that the release and swipe tests use bounds matching the
        // item's current scroll position.
        adjustOccupiedSpaceIfScrollingInExpandedView(e, childView);
        if (isSingleTapUp(e, childView)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        } else if (isTouchDown(e, childView) && !isTouchInExpandedView(e, childView)) {
            viewOccupiedSpace = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
            // Taken only from the first press and kept afterwards; the adjustment step uses it as
            // the rectangle's height.
            if (viewHeight == 0) {
                viewHeight = viewOccupiedSpace.height();
            }
            currentView = childView;
            listener.onTouchDown(childView, rv.getChildAdapterPosition(childView));
        } else if (isSwipeOutside(e)) {
            listener.onSwipeOutside(currentView, rv.getChildAdapterPosition(currentView));
        }

        // Returning false leaves every event to the RecyclerView, so scrolling and child handling
        // carry on as usual.
        return false;
    }

    private void adjustOccupiedSpaceIfScrollingInExpandedView(MotionEvent e, View childView) {
        if (e.getAction() == MotionEvent.ACTION_MOVE && childView == currentView && viewOccupiedSpace != null && viewHeight != 0) {
            viewOccupiedSpace.top = currentView.getTop();
            viewOccupiedSpace.bottom = currentView.getTop() + viewHeight;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private boolean isSingleTapUp(MotionEvent e, View childView) {
        return childView != null && listener != null && e.getAction() == MotionEvent.ACTION_UP && !isOutsideView(e);
    }

    private boolean isTouchDown(MotionEvent e, View childView) {
        return childView != null && listener != null && e.getAction() == MotionEvent.ACTION_DOWN && gestureDetector.onTouchEvent(e);
    }

    private boolean isTouchInExpandedView(MotionEvent e, View childView) {
        // True when the touch lies below the recorded height measured from the child's top, so a
        // press in the part of an item beyond that height does not replace the recorded item.
        return viewOccupiedSpace != null && e.getY() > childView.getTop() + viewOccupiedSpace.height();
    }

    private boolean isSwipeOutside(MotionEvent e) {
        return listener != null && e.getAction() == MotionEvent.ACTION_MOVE && isOutsideView(e);
    }

    private boolean isOutsideView(MotionEvent e) {
        // With no recorded press nothing counts as outside, so a release over any child is treated
        // as a click.
        return viewOccupiedSpace != null && !viewOccupiedSpace.contains((int) e.getX(), (int) e.getY());
    }

    private interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public static abstract class BaseItemClickListener implements OnItemClickListener {
        public void onTouchDown(View view, int position) {

        }

        public void onSwipeOutside(View view, int position) {
        }
    }
}
