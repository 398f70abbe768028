package com.lanravo.util;

import com.squareup.otto.Bus;

/**
 * The app-wide Otto bus (main thread) for events such as UserUpdateEvent.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
