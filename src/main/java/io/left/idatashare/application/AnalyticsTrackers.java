/*
 * Keeps one process-wide holder of analytics trackers and hands out one Tracker per Target, built
 * on first request and reused afterwards. initialize(context) must run before getInstance() is
 * used.
 */
package io.left.idatashare.application;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.left.idatashare.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one lazily created analytics tracker per target.
 */
public final class AnalyticsTrackers  {
    public enum Target {
        APP,
    }

    private static AnalyticsTrackers instance = null;

    /**
     * May run only once. A second call throws IllegalStateException rather than replacing the
     * trackers already handed out.
     */
    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (null == instance) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();
    private final Context appContext;

    private AnalyticsTrackers(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads asking for the same target at once cannot each build a tracker.
     * A null target passes the map check, then fails in the switch with NullPointerException.
     */
    public final synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {

            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unhandled analytics target " + target);
            }

            trackers.put(target, tracker);
        }

        return trackers.get(target);
    }
}
