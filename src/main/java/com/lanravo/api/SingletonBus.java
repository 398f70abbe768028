package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide event bus between the server client and the screens. While paused (no screen in
 * front) posted events wait, and they are delivered in order when it is resumed.
 */
public enum SingletonBus {
    INSTANCE;

    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final List<Object> mPending = new ArrayList<>();
    private boolean mPaused;

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public void post(Object event) {
        synchronized (this) {
            if (mPaused) {
                mPending.add(event);
                return;
            }
        }
        mBus.post(event);
    }

    public void setPaused(boolean paused) {
        List<Object> waiting;
        synchronized (this) {
            mPaused = paused;
            if (paused || mPending.isEmpty()) {
                return;
            }
            waiting = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Object event : waiting) {
            mBus.post(event);
        }
    }
}
