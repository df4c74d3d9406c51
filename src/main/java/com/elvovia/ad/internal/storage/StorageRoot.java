package com.elvovia.ad.internal.storage;

import com.elvovia.ad.Logger;

import java.io.File;

public class StorageRoot {
    public final FileStore fileStore;

    public StorageRoot(File cacheDir, Logger log) {
        // All cache files sit in one "com.elvovia" subfolder of the given cache dir.
        File root = new File(cacheDir, "com.elvovia");
        this.fileStore = new FileStore(root, log);
    }
}
