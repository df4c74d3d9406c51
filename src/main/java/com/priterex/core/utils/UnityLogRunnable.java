/*
 * Forwards one message to Unity when run, by calling UnityBridge.sendMessageWithText with the
 * method name LOG_METHOD.
 */
package com.priterex.core.utils;

import com.priterex.core.UnityBridge;

class UnityLogRunnable implements Runnable {
    /**
     * The Unity method that receives error logs.
     */
    static final String LOG_METHOD = "OnNativeLog";

    private final String message;

    UnityLogRunnable(String message) {
        this.message = message;
    }

    public void run() {
        UnityBridge.sendMessageWithText(LOG_METHOD, message);
    }
}
