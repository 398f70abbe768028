package com.lanravo.util;

/**
 * A fragment that handles Back itself. HomeActivity asks the visible ones first.
 */
public interface BackStackMonitor {
    /**
     * @return true when handled, so HomeActivity does nothing more
     */
    boolean onBackPressed();
}
