/*
 * Static wrappers over android.util.Log under one tag. log and trace both write at verbose level,
 * debug writes at debug level.
 */
package jp.obnotia.vamp.config;

import android.util.Log;

/**
 * Log output of VAMP. The forms without a message log where they were called from.
 */
public final class Logger {
    static final String TAG = "VAMP";

    private static String caller() {
        // Index 2 skips this method and the Logger method that called it, so the frame names the
        // code that called Logger. Calling caller() from any deeper level would report the wrong
        // frame.
        return new Throwable().getStackTrace()[2].toString();
    }

    public static void log() {
        Log.v(TAG, caller());
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void trace() {
        Log.v(TAG, caller());
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
