package com.lanravo;

import android.view.View;

/**
 * Reaches the game activity's own Activity content and view lookup, past the delegate that
 * overrides setContentView and findViewById.
 */
public interface LanravoActivityInterface {
    void setContentViewInternal(int layoutResID);

    void setContentViewInternal(View view);

    View findViewByIdInternal(int id);
}
