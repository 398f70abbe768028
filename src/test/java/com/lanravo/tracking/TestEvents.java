package com.lanravo.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the trackers sent, for tests outside this package. */
public class TestEvents {
    /** TrackManager's sent events, as "type:value". */
    public static List<String> sent() {
        synchronized (TrackManager.class) {
            return new ArrayList<>(TrackManager.sSentEvents);
        }
    }

    /** The attributes of the last analytics event of that type, or null. */
    public static Map<String, String> attributes(String type) {
        Map<String, String> found = null;
        for (CognitoTrackManager.Event e : new ArrayList<>(CognitoTrackManager.instance(null).events)) {
            found = e.type.equals(type) ? e.attributes : found;
        }
        return found;
    }
}
