package com.belralor.com;

import android.util.Log;

/**
 * Static logging for the SDK's screens and tasks, one method per log level.
 */
public abstract class DebugLogger {
    private static final String DEFAULT_TAG = "SDK";

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Verbose trace of request and capture steps.
     */
    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void log(String message) {
        log(DEFAULT_TAG, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
