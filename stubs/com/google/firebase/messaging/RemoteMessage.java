// Stand-in for Firebase's RemoteMessage: a push's sender ("from") and its data, read from the
// delivery's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (!"from".equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
