package com.lanravo.fragment.base;

import android.support.v7.widget.RecyclerView;

/**
 * A home screen built around one RecyclerView: the subclass hands over the list from its layout,
 * then sets or swaps the adapter as its data arrives.
 */
public abstract class RecyclerViewFragment extends BaseHomeFragment {

    private RecyclerView mRecyclerView;

    public void setRecyclerView(RecyclerView aRecyclerView) {
        mRecyclerView = aRecyclerView;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setAdapter(RecyclerView.Adapter aAdapter) {
        mRecyclerView.setAdapter(aAdapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    /**
     * Replaces the adapter while keeping the list's recycled views and scroll position.
     */
    public void swapAdapter(RecyclerView.Adapter aAdapter) {
        mRecyclerView.swapAdapter(aAdapter, false);
    }
}
