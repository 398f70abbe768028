package com.lanravo.stream;

import com.lanravo.model.Match;
import com.lanravo.widget.AdapterItem;

/**
 * A match in the match stream, with the row type that shows it (a StreamAdapter type) and whether
 * its row is expanded.
 */
public class MatchStreamItem implements AdapterItem {
    public final Match match;
    public boolean toggled;
    private final int mViewType;

    public MatchStreamItem(Match match, int viewType) {
        this.match = match;
        mViewType = viewType;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }
}
