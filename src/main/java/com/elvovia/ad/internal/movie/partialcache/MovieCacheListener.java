package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.storage.StorageFileReader;

/**
 * Receives the chunks of a partly cached movie file; errors go to errorListener.
 */
public abstract class MovieCacheListener implements StorageFileReader.ReadListener {
    /**
     * Never assigned in this class; the owner of the listener sets it.
     */
    public MovieErrorListener errorListener;

    /**
     * Only the first length bytes of data are valid.
     */
    public abstract void onRead(StorageFileReader reader, byte[] data, int length);

    /**
     * Called once after each read request.
     */
    public abstract void onEnd();
}
