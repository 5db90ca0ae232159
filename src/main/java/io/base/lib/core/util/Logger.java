/*
 * Wraps android.util.Log: error logs at error level under the caller's tag, while flush, reset and
 * close do nothing.
 */
package io.base.lib.core.util;

import android.util.Log;

public final class Logger {

    private final static String tag;

    static {
        tag = Logger.class.getSimpleName();
    }

    private Logger() {
    }

    public static void flush() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void reset() {
    }

    public static void close() {
    }
}
