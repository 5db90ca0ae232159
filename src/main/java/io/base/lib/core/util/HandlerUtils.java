/*
 * Static helpers that post runnables to the main looper or to one lazily started background
 * HandlerThread, plus small cursor, service and color lookups. The main Handler is built when the
 * class loads. The background thread and its Handler are created on the first background post or
 * removal and reused by every later call.
 */
package io.base.lib.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public final class HandlerUtils {

    private static final Handler mainHandler;
    private static HandlerThread backgroundThread;
    private static Handler backgroundHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * The thread is started before getLooper is called, and getLooper waits until that thread's
     * looper is ready, so the Handler is bound to a running looper.
     */
    private static void ensureBackgroundHandler() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("background-handler");
            backgroundThread.start();
        }
        if (backgroundHandler == null) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public static void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are returned, and a match
        // compares the fully qualified class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Closes the cursor when it holds no rows.
    public static boolean hasRows(Cursor cursor) {
        boolean hasResults = false;
        // A null or already closed cursor gives false, and a cursor with rows stays open for the
        // caller to read and close.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.getCount() <= 0) {
                closeCursor(cursor);
            } else {
                hasResults = true;
            }
        }
        return hasResults;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void removeFromMainThread(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void postToBackgroundDelayed(Runnable runnable, long delayMillis) {
        ensureBackgroundHandler();
        // Any pending copy is dropped first, so repeated calls reschedule instead of stacking:
        // posting with 500 ms at 0 ms and again at 200 ms runs it once, near 700 ms.
        backgroundHandler.removeCallbacks(runnable);
        backgroundHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeFromBackground(Runnable runnable) {
        ensureBackgroundHandler();
        backgroundHandler.removeCallbacks(runnable);
    }
}
