/*
 * Fetches one URL into a DiskLruCache on a new thread and posts success or failure to the listener
 * on the main thread. download checks the cache first, then streams the body into the key's temp
 * file and commits it, so the key names a complete file only after the copy ends.
 */
package com.socdm.adgeneration.video.cache;

import android.os.Handler;
import android.os.Looper;

import com.socdm.adgeneration.utils.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into the disk cache on a background thread, unless it is cached already, and
 * reports the result on the main thread.
 */
public class CachingDownloadTask {
  public interface CachingDownloadTaskListener {
    void onComplete(boolean isSuccess);
  }

  private final DiskLruCache cache;
  private final String url;
  private final CachingDownloadTaskListener listener;

  public CachingDownloadTask(DiskLruCache cache, String url, CachingDownloadTaskListener listener) {
    this.cache = cache;
    this.url = url;
    this.listener = listener;
  }

  public void execute() {
    new Thread(() -> {
      boolean success = download();
      // The result is delivered on the main thread, so the listener can touch views.
      new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(success));
    }).start();
  }

  private boolean download() {
    String key = DiskLruCache.keyOf(url);
    try {
      // A cached entry counts as success with no network request.
      if (cache.get(key) != null) {
        return true;
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        // Any status other than 200 fails, 204 or 206 included.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          LogUtils.e("Download failed with HTTP " + connection.getResponseCode() + ": " + url);
          return false;
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(cache.tempFile(key))) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        }
      } finally {
        connection.disconnect();
      }
      // Commit renames the temp file to the key and records its size; a failed rename throws and
      // is reported as false.
      cache.commit(key);
      return true;
    } catch (IOException e) {
      LogUtils.e("Download failed: " + e);
      return false;
    }
  }
}
