package com.lanravo.push;

/**
 * Body of the push token registration: this device's push token for the user.
 */
public class PushToken {
    private final String token;

    public PushToken(String token) {
        this.token = token;
    }
}
