/*
 * Pairs text with a creation time in milliseconds and a lifetime in seconds.
 */
package jp.obnotia.vamp.common.cache;

/**
 * Cached text, valid for lifetime seconds from when it was made.
 */
public class CacheEntry {
    public final String data;
    final long createdAt;
    final long lifetime;

    public CacheEntry(String content, long lifetime) {
        this(content, lifetime, System.currentTimeMillis());
    }

    CacheEntry(String content, long lifetime, long createdAt) {
        this.data = content;
        this.lifetime = lifetime;
        this.createdAt = createdAt;
    }

    public boolean isValid() {
        // Seconds become milliseconds: an entry created at 5000 with lifetime 60 is valid while
        // now is below 65000, and one with lifetime 0 is already invalid when checked.
        return System.currentTimeMillis() < createdAt + lifetime * 1000;
    }
}
