/*
 * Runnable wrapper that closes the given StorageFileReader when a handler runs it.
 */
package com.elvovia.ad.internal.storage;

public class FileCloseTask implements Runnable {

    public final StorageFileReader reader;

    public FileCloseTask(StorageFileReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.close();
    }
}
