package io.left.idatashare.util.usage;

import android.content.Context;

import io.left.idatashare.settings.SettingsStore;

/**
 * The sharer's usage in this sharing cycle against the limit SettingsStore holds. update() takes
 * the usage SettingsStore holds now as pending; what was counted before it stays current.
 */
public final class UsageTracker {

    private static UsageTracker instance;
    private long currentBytes;
    private long pendingBytes;

    private UsageTracker(Context context) {
        SettingsStore.getInstance(context);
        currentBytes = pendingBytes = SettingsStore.getDataUsage();
    }

    public static synchronized UsageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new UsageTracker(context);
        }
        return instance;
    }

    /**
     * A new limit is counted from zero.
     */
    public synchronized void reset() {
        currentBytes = 0;
        pendingBytes = 0;
    }

    public synchronized void update() {
        currentBytes = pendingBytes;
        pendingBytes = SettingsStore.getDataUsage();
    }

    /**
     * Reached when the usage is at or over the limit, as the sharer screen counts it.
     */
    public synchronized boolean isLimitReached() {
        return pendingBytes >= SettingsStore.getDataLimit();
    }

    /**
     * The usage of the last update, at most the limit.
     */
    public synchronized long getPendingBytes() {
        return Math.min(pendingBytes, SettingsStore.getDataLimit());
    }

    /**
     * The usage counted before the last update.
     */
    public synchronized long getCurrentBytes() {
        return currentBytes;
    }
}
