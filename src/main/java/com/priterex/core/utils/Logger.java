/*
 * Gates Android logging on a shared static flag that stays false until something sets it. Debug
 * and warning output only reaches logcat. Errors, when enabled, also get the tag prepended in
 * brackets and are handed to the bridge's UI-thread runner. That means they reach Unity only while
 * an activity is current.
 */
package com.priterex.core.utils;

import android.util.Log;

import com.priterex.core.UnityBridge;

public class Logger {
    public static boolean debugEnabled;

    /**
     * newCall is accepted but does not affect the output.
     */
    public static void log(String tag, String msg, boolean newCall) {
        if (debugEnabled) Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        log(tag,msg, false);
    }

    public static void logWarning(String tag, String msg) {
        if (debugEnabled) Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
            postToUnity("["+tag+"]"+msg);
        }
    }

    static void postToUnity(String message){
        UnityBridge.runOnUiThread(new UnityLogRunnable(message));
    }
}
