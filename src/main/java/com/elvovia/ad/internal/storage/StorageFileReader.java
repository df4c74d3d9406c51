/*
 * Holds the state of one sequential read of a file starting at a byte offset. FileReadTask opens
 * inputStream lazily and reuses it across reads, and close or reportError ends the read. Wherever
 * the listener is used it is cast to MovieCacheListener, which receives both data and errors.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.partialcache.MovieCacheListener;

import java.io.IOException;
import java.io.InputStream;

public class StorageFileReader {

    /**
     * Shared zero-length array passed to onRead when a read returns no data.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    public final FileStore fileStore;
    public final int offset;
    public final String path;
    public final Handler handler;
    public final ReadListener listener;

    public boolean closed;
    public InputStream inputStream;

    public StorageFileReader(int offset, String path, FileStore fileStore,
                      Handler handler, ReadListener listener, Logger log) {
        this.offset = offset;
        this.path = path;
        this.fileStore = fileStore;
        this.handler = handler;
        this.listener = listener;
        this.closed = false;
        this.inputStream = null;
    }

    public interface ReadListener {
    }

    /**
     * A second call returns at once. A failure to close the stream goes to the error listener, and
     * the stream reference is cleared either way.
     */
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        InputStream s = this.inputStream;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                AdException adex = new AdException(ErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR,
                        "fail to close file input stream", ex);
                ((MovieCacheListener) this.listener).errorListener.onError(adex);
            }
            this.inputStream = null;
        }
    }

    public static void reportError(StorageFileReader reader, AdException ex) {
        ((MovieCacheListener) reader.listener).errorListener.onError(ex);
        reader.close();
    }
}
