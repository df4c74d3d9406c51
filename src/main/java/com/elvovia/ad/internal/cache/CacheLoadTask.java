/*
 * Prepares a FileCache's storage and reports the outcome to the fetch listener. On success it also
 * posts a PendingRequestFlusher when bitmap requests were queued before storage became ready.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.util.Result;

public class CacheLoadTask implements Runnable {
    public final FileCache cache;
    public final FileCache.FetchListener listener;

    public CacheLoadTask(FileCache cache, FileCache.FetchListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public void run() {
        Result<Void> prepareResult = this.cache.storage.prepare();
        if (!prepareResult.success) {
            this.listener.onError(prepareResult.error);
            return;
        }
        boolean flushPending;
        // Only emptiness is checked under the lock; the flusher takes the requests later on the
        // handler.
        synchronized (this.cache.lock) {
            flushPending = !this.cache.pendingRequests.isEmpty();
        }

        // Notify caller.
        this.listener.onReady();
        // and flush pending requests.
        if (flushPending) {
            this.cache.handler.post(new PendingRequestFlusher(this.cache));
        }
    }
}
