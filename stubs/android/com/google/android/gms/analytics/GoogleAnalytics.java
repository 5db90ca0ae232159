// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: no analytics
// service is served here.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId names the tracker's XML configuration; the stand-in tracker sends nothing, so
     * it is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
