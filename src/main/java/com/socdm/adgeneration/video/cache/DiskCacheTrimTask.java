package com.socdm.adgeneration.video.cache;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Background trim of the disk cache, synchronized on the cache so it never runs alongside other
 * cache operations.
 */
class DiskCacheTrimTask implements Callable<Void> {
  private DiskLruCache cache;

  DiskCacheTrimTask(DiskLruCache cache) {
    this.cache = cache;
  }

  @Override
  public Void call() throws IOException {
    synchronized (this.cache) {
      // A null journal writer means the cache is closed, so there is nothing to trim.
      if (this.cache.journalWriter == null) {
        return null;
      }
      this.cache.trimToSize();
      if (this.cache.journalRebuildRequired()) {
        this.cache.rebuildJournal();
        this.cache.redundantOpCount = 0;
      }
      return null;
    }
  }
}
