package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

/**
 * Hands a loaded bitmap to one listener; posted to the main handler.
 */
public class NotifyListenerTask implements Runnable {
    public final ImageLoader.LoadListener listener;
    public final Bitmap bitmap;

    public NotifyListenerTask(CachedBitmap entry, ImageLoader.LoadListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Each run calls the listener again, so post the task only once per loaded bitmap.
        listener.onLoaded(bitmap);
    }
}
