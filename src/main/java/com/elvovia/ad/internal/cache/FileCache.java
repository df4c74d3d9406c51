/*
 * Wraps one CacheEntry, a key in a file store, with the file operations the cache package needs:
 * size, path, readability, reads and writer creation. It also hosts the per-file bitmap state: the
 * single CachedBitmap and the bitmap requests waiting for storage, both guarded by lock and
 * drained by PendingRequestFlusher on the handler. Two instances are equal when their keys are
 * equal.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.CacheEntry;
import com.elvovia.ad.internal.storage.FileFlushTask;
import com.elvovia.ad.internal.storage.FileStore;
import com.elvovia.ad.internal.storage.StorageFileReader;
import com.elvovia.ad.internal.storage.StorageFileWriter;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FileCache {
    public final CacheEntry storage;
    public final Handler handler;
    public final Object lock = new Object(); // protects following members
    /**
     * Requests queued until the file can be read; PendingRequestFlusher swaps in an empty list
     * when it takes them.
     */
    public List<BitmapRequest> pendingRequests;
    public CachedBitmap bitmapEntry;
    /**
     * The latest writer from createStorage, held weakly; read flushes it first while it is still
     * alive.
     */
    public WeakReference<StorageFileWriter> writerRef;

    public FileCache(Handler handler, CacheEntry storage) {
        this.handler = handler;
        this.storage = storage;
        this.pendingRequests = new ArrayList<>();
        this.bitmapEntry = null;
        this.writerRef = null;
    }

    /**
     * A missing file reports size 0 instead of failing; only a failed existence check is an error.
     */
    public Result<Integer> getSize() {
        Result<Boolean> existResult = this.storage.fileStore.exists(this.storage.key);
        if (!existResult.success) {
            return Result.failure(existResult.error);
        }
        if (!existResult.value) {
            return Result.success(0);
        }

        return this.storage.fileStore.getSize(this.storage.key);
    }

    public String getKey() {
        return this.storage.key;
    }

    /**
     * Returns the absolute path, or null when a SecurityException stops it from being resolved.
     */
    public String getFilePath() {
        Result<String> result;
        File path = this.storage.fileStore.getFilePath(this.storage.key);
        try {
            result = Result.success(path.getAbsolutePath());
        } catch (SecurityException ex) {
            result = Result.failure(
                    new AdException(ErrorCode.FIVE_DIRECTORY_GET_ABSOLUTE_PATH_FAILED, ex));
        }
        if (result.success) {
            return result.value;
        } else {
            return null;
        }
    }

    /**
     * Created once per FileCache; later calls get the same entry, even when they pass another url
     * or handler.
     */
    public CachedBitmap getBitmapEntry(String url, Handler handler) {
        synchronized (this.lock) {
            if (this.bitmapEntry == null) {
                this.bitmapEntry = new CachedBitmap(this, url, handler);
            }
            return this.bitmapEntry;
        }
    }

    public void addPendingRequest(BitmapRequest request) {
        synchronized (this.lock) {
            this.pendingRequests.add(request);
        }
        // Checked after the lock is released; if storage is not ready yet, CacheLoadTask posts the
        // flush once preparation succeeds.
        if (this.storage.isReady()) {
            this.handler.post(new PendingRequestFlusher(this));
        }
    }

    /**
     * Posts a FileFlushTask to a live writer's handler before reading, then starts the read at
     * offset through the storage with this cache's handler.
     */
    public StorageFileReader read(int offset, StorageFileReader.ReadListener listener) {
        StorageFileWriter writer;
        synchronized (this.lock) {
            if (this.writerRef != null) {
                writer = this.writerRef.get();
            } else {
                writer = null;
            }
        }
        if (writer != null) {
            writer.handler.post(new FileFlushTask(writer));
        }
        return this.storage.read(offset, this.handler, listener);
    }

    /**
     * Replaces writerRef, so only the newest writer is flushed by read.
     */
    public StorageFileWriter createStorage(int size, StorageFileWriter.WriterListener listener) {
        StorageFileWriter writer = this.storage.createWriter(size, this.handler, listener);
        synchronized (this.lock) {
            this.writerRef = new WeakReference<>(writer);
        }
        return writer;
    }

    // mark file readable or not readable by others.
    public Status setReadable(boolean state) {
        FileStore fileStore = this.storage.fileStore;
        String key = this.storage.key;
        Result<Boolean> existResult = fileStore.exists(key);
        if (!existResult.success) {
            return Status.failure(existResult.error);
        }
        // Path to the entry resource(eg. image resource)
        File path = fileStore.getFilePath(key);
        try {
            // ownerOnly false applies the change to every user; a false return becomes
            // FIVE_DIRECTORY_SET_READABLE_FAILED.
            if (!path.setReadable(state, false)) {
                AdException error = new AdException(
                        ErrorCode.FIVE_DIRECTORY_SET_READABLE_FAILED,
                        "File path: " + path.getAbsolutePath(), null);
                return Status.failure(error);
            }
            return Status.success();
        } catch (SecurityException ex) {
            AdException error = new AdException(
                    ErrorCode.FIVE_DIRECTORY_SET_READABLE_SECURITY_EXCEPTION,
                    "File path: " + path.getAbsolutePath(), ex);
            return Status.failure(error);
        }
    }

    /**
     * Equality and hashCode use only the storage key, so two caches over one key match in
     * hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || FileCache.class != obj.getClass()) {
            return false;
        }
        FileCache other = (FileCache) obj;
        return other.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    /**
     * Marker type with no methods; PendingRequestFlusher casts each request to CachedBitmap.
     */
    public interface BitmapRequest {
    }

    public interface FetchListener {
        void onReady();

        void onError(AdException error);
    }

}
