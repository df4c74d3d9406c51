package com.elvovia.ad.internal.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Hands out the one handler of the SDK's IO thread, so IO tasks run one at a time in posted order.
 */
public class HandlerProvider {
    private Handler handler;

    /**
     * synchronized, so two first callers cannot start two threads; every call returns the same
     * handler.
     */
    public synchronized Handler get() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("com.elvovia.ad.io");
            // The thread is started before getLooper, which returns null for a thread that is not
            // alive and otherwise waits for the looper.
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
