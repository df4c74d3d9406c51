/*
 * Tracks whether one key's file in a FileStore is complete and hands out readers and writers for
 * it. The ready flag starts from the constructor's success argument. prepare sets it once the
 * zero-byte marker under CacheKeys.toSuccessKey(key) is written. read and createWriter pass this
 * entry's key, store and log, together with the caller's handler and listener, to new reader and
 * writer objects.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

/**
 * One cached file; it is ready once its content is complete, which its success marker records.
 */
public class CacheEntry {
    public final FileStore fileStore;
    public final String key;
    public final Logger log;
    /**
     * volatile so that a ready set by prepare on one thread is seen by isReady on another.
     */
    private volatile boolean ready;

    public CacheEntry(FileStore fileStore, String key, Logger log, boolean success) {
        this.fileStore = fileStore;
        this.key = key;
        this.log = log;
        this.ready = success;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Marks a downloaded file complete by writing its success marker.
     */
    public Result<Void> prepare() {
        if (ready) {
            return Result.success(null);
        }
        Result<Boolean> exists = fileStore.exists(key);
        if (!exists.success) {
            return Result.failure(exists.error);
        }
        // A missing file fails here rather than getting a marker for content that does not exist.
        if (!exists.value) {
            return Result.failure(new AdException(ErrorCode.FILE_STORE_IO_ERROR, "missing " + key));
        }
        // ready flips only after the marker write succeeds, so a failed write leaves the entry not
        // ready and a later prepare tries again.
        Result<Void> marked = fileStore.write(CacheKeys.toSuccessKey(key), new byte[0]);
        if (marked.success) {
            ready = true;
        }
        return marked;
    }

    public StorageFileReader read(int offset, Handler handler, StorageFileReader.ReadListener listener) {
        return new StorageFileReader(offset, key, fileStore, handler, listener, log);
    }

    public StorageFileWriter createWriter(int size, Handler handler, StorageFileWriter.WriterListener listener) {
        return new StorageFileWriter(size, key, fileStore, handler, listener, log);
    }
}
