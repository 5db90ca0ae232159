// Stand-in for com.google.firebase.messaging.RemoteMessage, built from the message's bundle as
// the push service delivers it ("from" plus the data pairs).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /**
     * The string pairs of the bundle, without "from", "collapse_key" and the "google." keys.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
