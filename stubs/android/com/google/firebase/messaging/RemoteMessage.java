// Stand-in for firebase-messaging's RemoteMessage: the data map of one pushed message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /**
     * Every string extra of the delivering intent becomes an entry of the data map.
     */
    public RemoteMessage(Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String)
                data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
