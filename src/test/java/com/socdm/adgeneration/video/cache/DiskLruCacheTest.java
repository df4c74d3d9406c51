/*
 * Checks DiskLruCache's least-recently-used trimming and journal compaction in a TemporaryFolder.
 * put fills the cache's temp file for a key with 40 bytes and commits it, and settle waits for an
 * empty task on the cache's executor so that queued background work, such as trimming or a journal
 * rebuild, has run before the assertions.
 */
package com.socdm.adgeneration.video.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void put(DiskLruCache cache, String key) throws Exception {
        Files.write(cache.tempFile(key).toPath(), new byte[40]);
        cache.commit(key);
    }

    private static void settle(DiskLruCache cache) throws Exception {
        // The empty task only follows earlier queued work if the executor runs its tasks one at a
        // time; the five-second limit stops a stuck cache from hanging the test.
        cache.executor.submit(() -> null).get(5, TimeUnit.SECONDS);
    }

    /**
     * With a 100 byte limit, three 40 byte entries total 120; reading a after writing b leaves b
     * least recently used, so trimming drops b and leaves 80 bytes. Reopening replays the journal
     * and gives the same 80.
     */
    @Test
    public void trimsTheLeastRecentlyUsedEntriesToItsSize() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 100);
        put(cache, "a");
        put(cache, "b");
        assertNotNull(cache.get("a"));
        put(cache, "c");
        settle(cache);

        assertEquals(80, cache.size());
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        cache.close();
        assertEquals(80, DiskLruCache.open(folder.getRoot(), 100).size());
    }

    @Test
    public void rebuildsItsJournalPastTheRedundantOperationThreshold() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1000);
        put(cache, "a");
        // Repeated reads of one entry count as redundant journal operations; reaching
        // REDUNDANT_OP_COMPACT_THRESHOLD triggers a rebuild that leaves only a few lines, resets
        // the count to 0 and keeps the entry readable.
        for (int i = 0; i < DiskLruCache.REDUNDANT_OP_COMPACT_THRESHOLD; i++) {
            cache.get("a");
        }
        settle(cache);

        File journal = new File(folder.getRoot(), DiskLruCache.JOURNAL);
        assertTrue(Files.readAllLines(journal.toPath()).size() < 10);
        assertEquals(0, cache.redundantOpCount);
        assertNotNull(cache.get("a"));
    }
}
