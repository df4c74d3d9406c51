package com.priterex.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds one intent until run; each run starts it again.
 */
class IntentRunnable implements Runnable {
    private final Intent data;

    IntentRunnable(Intent data) {
        this.data = data;
    }

    /**
     * Runs on the UI thread, so a current activity exists; it starts the intent from there.
     */
    public void run() {
        ((Activity)UnityBridge.getContext()).startActivity(data);
    }
}
