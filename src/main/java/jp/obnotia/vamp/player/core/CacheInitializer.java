package jp.obnotia.vamp.player.core;

/**
 * Cache policy of VAMP: how long a failed remote fetch waits before it is tried again.
 */
public class CacheInitializer {
    static final long RETRY_INTERVAL_MS = 60 * 60 * 1000L;

    private static final CacheInitializer instance = new CacheInitializer();

    public static CacheInitializer getInstance() {
        return instance;
    }

    public long getRetryInterval() {
        return RETRY_INTERVAL_MS;
    }
}
