package com.lanravo.util;

/**
 * Told the username the user entered in the update-username dialog.
 */
public interface UsernameInfoUpdateListener {
    void updateUsername(String username);
}
