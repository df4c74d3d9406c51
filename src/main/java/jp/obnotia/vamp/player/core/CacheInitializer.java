package jp.obnotia.vamp.player.core;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.obnotia.vamp.config.TaskExecutor;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.data.FileDownloader;

/**
 * The player's disk cache: a file per URL in a folder per ad key. It also sets how long a failed
 * remote fetch waits before it is tried again.
 */
public class CacheInitializer {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    static final long RETRY_INTERVAL_MS = 60 * 60 * 1000L;
    static final String CACHE_DIR = "vamp";

    private static final CacheInitializer instance = new CacheInitializer();
    /**
     * Null until initializeDiskCache succeeds; volatile so every thread sees the root once it is
     * set.
     */
    private static volatile File cacheRoot;

    public static CacheInitializer getInstance() {
        return instance;
    }

    public long getRetryInterval() {
        return RETRY_INTERVAL_MS;
    }

    public static boolean initializeDiskCache(Context context) {
        File root = new File(context.getCacheDir(), CACHE_DIR);
        // An existing directory is accepted. If it cannot be made, cacheRoot keeps its earlier
        // value.
        if (!root.isDirectory() && !root.mkdirs()) {
            return false;
        }
        cacheRoot = root;
        return true;
    }

    /**
     * The file of url under key: the hex SHA-1 of the URL; null for no URL.
     */
    public static String getCachedPath(String url, String key) {
        if (url == null) {
            return null;
        }
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            // SHA-1 gives 20 bytes, so each file name is 40 hex digits.
            return new File(new File(cacheRoot, key), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isCached(String url, String key) {
        // cacheRoot is checked before any path is built, so this is false before the cache is set
        // up.
        return url != null && cacheRoot != null && new File(getCachedPath(url, key)).isFile();
    }

    /**
     * Starts downloading url into the cache in the background; false when it cannot start.
     */
    public static boolean download(String url, String dir, Context context) {
        // Sets up the cache on each call. True means the download was queued, not that it
        // finished.
        if (url == null || !initializeDiskCache(context)) {
            return false;
        }
        TaskExecutor.execute(new FileDownloader(dir, new FileDownloader.DownloadListener() {
            @Override
            public void onDownloadFinished() {
            }

            @Override
            public void onDownloadFailed(VAMPPlayerError code) {
            }
        }), url);
        return true;
    }
}
