// Stand-in for SwipeRevealLayout's ViewBinderHelper: binds recycled layouts to row ids, keeps each
// row's open or closed state and restores it on rebinding; with openOnlyOne, opening one row closes
// the others.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {
    private final Map<String, Boolean> mOpenStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> mLayouts = new HashMap<>();
    private boolean mOpenOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        mOpenOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        mLayouts.values().remove(layout);
        mLayouts.put(id, layout);
        layout.setOpened(Boolean.TRUE.equals(mOpenStates.get(id)), false);
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout view, boolean opened) {
                mOpenStates.put(id, opened);
                if (opened && mOpenOnlyOne) {
                    for (Map.Entry<String, SwipeRevealLayout> entry : new ArrayList<>(mLayouts.entrySet())) {
                        if (!entry.getKey().equals(id)) entry.getValue().close();
                    }
                }
            }
        });
    }
}
