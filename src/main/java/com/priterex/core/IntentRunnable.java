package com.priterex.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.priterex.core.utils.Logger;

class IntentRunnable implements Runnable {
    private final Intent data;

    IntentRunnable(Intent data) {
        this.data = data;
    }

    /**
     * Runs on the UI thread, so a current activity exists; it starts the intent from there.
     */
    public void run() {
        try {
            ((Activity)UnityBridge.getContext()).startActivity(data);
        } catch (ActivityNotFoundException e) {
            Logger.logWarning("IntentRunnable", "No activity for " + data);
        }
    }
}
