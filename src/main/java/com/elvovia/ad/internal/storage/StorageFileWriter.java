/*
 * Holds the state of one file write of a fixed size. FileWriteTask opens outputStream lazily and
 * truncates the file to size, and FileFlushTask flushes it. close releases the stream once, and
 * postClose queues that close on the handler, behind tasks already posted there.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;

import java.io.IOException;
import java.io.OutputStream;

public class StorageFileWriter {
    public final int size;
    public final String path;
    public final FileStore fileStore;
    public final Handler handler;
    public final WriterListener listener;
    public final Logger log;

    public boolean closed;
    public OutputStream outputStream;

    public StorageFileWriter(int size, String path, FileStore fileStore,
                      Handler handler, WriterListener listener, Logger log) {
        this.size = size;
        this.path = path;
        this.fileStore = fileStore;
        this.handler = handler;
        this.listener = listener;
        this.log = log;
        this.closed = false;
        this.outputStream = null;
    }

    public interface WriterListener {
        void onSuccess();
        void onError(AdException ex);
    }

    /**
     * A second call does nothing. Close errors are only logged, and outputStream becomes null, so
     * a write task that runs afterwards reports the writer as closed.
     */
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        OutputStream s = this.outputStream;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                log.error(ex);
            }
            this.outputStream = null;
        }
    }

    public void postClose() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }
}
