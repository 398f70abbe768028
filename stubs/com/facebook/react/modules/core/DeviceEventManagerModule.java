// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter keeps every
// emitted event (name, data, in order) in a list that tests and the start read, as no JS runs.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    /** One emitted event. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    private static final List<Event> sEvents = new ArrayList<>();

    /** What ReactContext.getJSModule(RCTDeviceEventEmitter.class) returns. */
    public static final RCTDeviceEventEmitter EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            synchronized (sEvents) {
                sEvents.add(new Event(eventName, data));
            }
        }
    };

    /** The events emitted so far, oldest first. */
    public static List<Event> getEmittedEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static void clearEmittedEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }
}
