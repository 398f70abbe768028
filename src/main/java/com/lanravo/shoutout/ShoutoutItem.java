/*
 * Wraps one Shoutout for ShoutoutAdapter and reports TYPE_SHOUTOUT, so the adapter inflates a row
 * and casts back to reach the shoutout.
 */
package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

/**
 * A shoutout row.
 */
public class ShoutoutItem implements AdapterItem {
    public final Shoutout shoutout;

    public ShoutoutItem(Shoutout shoutout) {
        this.shoutout = shoutout;
    }

    @Override
    public int getViewType() {
        return ShoutoutAdapter.TYPE_SHOUTOUT;
    }
}
