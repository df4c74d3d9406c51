/*
 * log writes at debug level and error at error level; the Throwable overloads use TAG and pass the
 * throwable on, so its stack trace is logged too.
 */
package com.elvovia.ad;

import android.util.Log;

/**
 * Debug and error output of the SDK through android.util.Log.
 */
public class Logger {
    public static final String TAG = "com.elvovia.ad";

    public void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void log(Throwable t) {
        Log.d(TAG, String.valueOf(t.getMessage()), t);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public void error(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
