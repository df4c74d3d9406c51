/*
 * Runs on the cache's handler to serve the bitmap requests queued on a FileCache. It takes the
 * whole queue under the lock, reads the file once, and passes either the content or the read error
 * to each request it took.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.storage.FileContent;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

public class PendingRequestFlusher implements Runnable {
    public final FileCache cache;

    public PendingRequestFlusher(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        List<FileCache.BitmapRequest> pending;
        synchronized (this.cache.lock) {
            pending = this.cache.pendingRequests;
            if (this.cache.pendingRequests.isEmpty()) {
                return;
            }
            // Swapping in a new list lets requests that arrive during the read queue up for the
            // next flush.
            this.cache.pendingRequests = new ArrayList<>();
        }
        Result<FileContent> fileResult = this.cache.storage.fileStore.read(this.cache.storage.key);
        if (fileResult.success) {
            for (FileCache.BitmapRequest request : pending) {
                ((CachedBitmap)request).decode(fileResult.value);
            }
        } else {
            for (FileCache.BitmapRequest request : pending) {
                ((CachedBitmap)request).notifyError(fileResult.error);
            }
        }
    }
}
