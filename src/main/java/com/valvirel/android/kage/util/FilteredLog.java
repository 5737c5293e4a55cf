package com.valvirel.android.kage.util;

import android.util.Log;

/**
 * Android log with log level filtering support
 */
public class FilteredLog {
    private FilteredLog() {
    }

    /**
     * Defaults to WARN, so d, v and i are dropped until setLevel lowers it.
     */
    private static int level = Log.WARN;

    /**
     * The value is compared with the Log priority constants. Anything above ERROR silences every
     * method here.
     */
    public static void setLevel(int level) {
        FilteredLog.level = level;
    }

    public static boolean isLoggable(String tag, int level) {
        // True if either this filter or the platform's per-tag setting allows the level. The
        // methods below check only the filter, so they may drop messages this method reports as
        // loggable.
        return FilteredLog.level <= level || Log.isLoggable(tag, level);
    }

    /**
     * Log a message for debugging purposes.
     *
     * @param tag Usually the name of the class; any length but anything over 23 characters
     *            will be truncated
     * @param msg The message.
     */
    public static void d(String tag, String msg) {
        // A message passes when the filter level is at or below its priority. With WARN, for
        // example, only w and e output.
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Log a message and exception for debugging purposes.
     *
     * @param tag       Usually the name of the class; any length but anything over 23 characters
     *                  will be truncated
     * @param msg       The message.
     * @param throwable The exception.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, throwable);
        }
    }

    /**
     * Log a message for verbose purposes.
     *
     * @param tag Usually the name of the class; any length but anything over 23 characters
     *            will be truncated
     * @param msg The message.
     */
    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    /**
     * Log a message and exception for verbose purposes.
     *
     * @param tag       Usually the name of the class; any length but anything over 23 characters
     *                  will be truncated
     * @param msg       The message.
     * @param throwable The exception.
     */
    public static void v(String tag, String msg, Throwable throwable) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg, throwable);
        }
    }

    /**
     * Log a message for informational purposes.
     *
     * @param tag Usually the name of the class; any length but anything over 23 characters
     *            will be truncated
     * @param msg The message.
     */
    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    /**
     * Log a message and exception for informational purposes.
     *
     * @param tag       Usually the name of the class; any length but anything over 23 characters
     *                  will be truncated
     * @param msg       The message.
     * @param throwable The exception.
     */
    public static void i(String tag, String msg, Throwable throwable) {
        if (level <= Log.INFO) {
            Log.i(tag, msg, throwable);
        }
    }

    /**
     * Log a message for warning purposes.
     *
     * @param tag Usually the name of the class; any length but anything over 23 characters
     *            will be truncated
     * @param msg The message.
     */
    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    /**
     * Log a message and exception for warning purposes.
     *
     * @param tag       Usually the name of the class; any length but anything over 23 characters
     *                  will be truncated
     * @param msg       The message.
     * @param throwable The exception.
     */
    public static void w(String tag, String msg, Throwable throwable) {
        if (level <= Log.WARN) {
            Log.w(tag, msg, throwable);
        }
    }

    /**
     * Log a message for error purposes.
     *
     * @param tag Usually the name of the class; any length but anything over 23 characters
     *            will be truncated
     * @param msg The message.
     */
    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    /**
     * Log a message and exception for error purposes.
     *
     * @param tag       Usually the name of the class; any length but anything over 23 characters
     *                  will be truncated
     * @param msg       The message.
     * @param throwable The exception.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, throwable);
        }
    }
}
