// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
