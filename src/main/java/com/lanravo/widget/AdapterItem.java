package com.lanravo.widget;

/**
 * One entry of a list adapter; the view type picks the row that shows it.
 */
public interface AdapterItem {
    int getViewType();
}
