// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (EventBuilder only).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Only set is offered, without the SDK's setCategory, setAction or setLabel.
     */
    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
