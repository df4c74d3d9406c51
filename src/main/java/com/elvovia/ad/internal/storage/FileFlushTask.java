/*
 * Runnable that flushes a StorageFileWriter's open stream. It does nothing once the writer is
 * closed or before a write has opened the stream, and it only logs IO errors.
 */
package com.elvovia.ad.internal.storage;

import java.io.IOException;
import java.io.OutputStream;

public class FileFlushTask implements Runnable {
    public final StorageFileWriter writer;

    public FileFlushTask(StorageFileWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        if (writer.closed) {
            return;
        }
        OutputStream os = writer.outputStream;
        if (os == null) {
            return;
        }
        try {
            os.flush();
        } catch (IOException ex) {
            writer.log.error(ex);
        }
    }
}
