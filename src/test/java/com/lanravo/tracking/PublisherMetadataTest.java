/*
 * Checks how game metadata becomes publisher analytics events. It feeds a map of twelve text pairs
 * plus a number, a sorted map and a Unity JSON string into Lanravo. It then counts the events of
 * the publisher type in CognitoTrackManager's list and inspects their attributes.
 */
package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;

import com.lanravo.Lanravo;
import com.lanravo.TestHost;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PublisherMetadataTest {
    /**
     * Gives each test a fresh TestHost app.
     */
    @Rule
    public TestHost host = new TestHost();

    @Test
    public void theGameTracksAtMostTenTextPairs() throws JSONException {
        HashMap<Object, Object> metadata = new HashMap<>();
        // Twelve text pairs, key0 to key11, plus one numeric value.
        for (int i = 0; i < 12; i++) {
            metadata.put("key" + i, "value" + i);
        }
        metadata.put("number", 5);
        Lanravo.addMetadataForMatchInProgress(metadata, true);
        // Only two events of the publisher type are counted below, so this sorted-map call adds
        // none.
        Lanravo.addMetadataForMatchInProgress(new TreeMap<>(Map.of("sorted", "map")), true);
        // JSON values become text attributes: 3 is kept as "3".
        Lanravo.addMetadataForUnityMatchInProgress("{\"level\":3,\"mode\":\"duel\"}", true);

        List<CognitoTrackManager.Event> tracked = new ArrayList<>();
        for (CognitoTrackManager.Event event : CognitoTrackManager.instance(null).events) {
            if (Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT.equals(event.type)) {
                tracked.add(event);
            }
        }
        assertEquals(2, tracked.size());
        // Ten attributes, each matching its key, e.g. key4 to value4, so the numeric entry is not
        // among them.
        assertEquals(10, tracked.get(0).attributes.size());
        for (Map.Entry<String, String> pair : tracked.get(0).attributes.entrySet()) {
            assertEquals(pair.getKey().replace("key", "value"), pair.getValue());
        }
        assertEquals(Map.of("level", "3", "mode", "duel"), tracked.get(1).attributes);
    }

    @Test(expected = JSONException.class)
    public void badUnityMetadataJsonThrows() throws JSONException {
        Lanravo.addMetadataForUnityMatchInProgress("{\"level\":", true);
    }
}
