package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Analytics events of this app session: each event keeps its type, text attributes, number
 * metrics and the session it happened in. Pausing and resuming the session are events too.
 */
public class CognitoTrackManager {
    private static final String TAG = "CognitoTrackManager";
    private static final int MAX_EVENTS = 1000;
    private static CognitoTrackManager sInstance;

    static class Event {
        final String type;
        final String sessionId;
        final Map<String, String> attributes = new HashMap<>();
        final Map<String, Double> metrics = new HashMap<>();

        Event(String type, String sessionId) {
            this.type = type;
            this.sessionId = sessionId;
        }
    }

    /** Recorded events, oldest first; the oldest are dropped past MAX_EVENTS. */
    final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final String mSessionId = UUID.randomUUID().toString();
    private boolean mPaused;

    private CognitoTrackManager() {
        trackEvent("_session.start");
    }

    /** The one tracker of the process; the context may be null, as it is not needed. */
    public static synchronized CognitoTrackManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new CognitoTrackManager();
        }
        return sInstance;
    }

    public void trackEvent(String eventType) {
        trackEvent(eventType, null, null);
    }

    public void trackEvent(String eventType, Map<String, ?> attributes, Map<String, ?> metrics) {
        Event event = new Event(eventType, mSessionId);
        if (attributes != null) {
            for (Map.Entry<String, ?> entry : attributes.entrySet()) {
                event.attributes.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        if (metrics != null) {
            for (Map.Entry<String, ?> entry : metrics.entrySet()) {
                if (entry.getValue() instanceof Number) {
                    event.metrics.put(entry.getKey(), ((Number) entry.getValue()).doubleValue());
                }
            }
        }
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) events.remove(0);
            events.add(event);
        }
        ContraUtils.log(TAG, "d", String.format("Event %s %s %s", eventType, event.attributes, event.metrics));
    }

    public synchronized void pauseSession() {
        if (mPaused) return;
        mPaused = true;
        trackEvent("_session.pause");
    }

    public synchronized void resumeSession() {
        if (!mPaused) return;
        mPaused = false;
        trackEvent("_session.resume");
    }
}
