package com.lanravo.shoutout;

import com.lanravo.widget.AdapterItem;

/**
 * The line between two shoutout rows.
 */
public class ShoutoutDividerItem implements AdapterItem {

    @Override
    public int getViewType() {
        return ShoutoutAdapter.TYPE_DIVIDER;
    }
}
