/*
 * Exercises the SDK's internal storage and background machinery under Robolectric. It covers the
 * on-disk cache in the com.elvovia folder of the app cache directory, cache file-name
 * classification, chunked writes and reads, image loading, background beacon and download tasks
 * against a local server, media-config change notification, and ad config lookups. Disk work is
 * posted to the HandlerProvider's looper, and tests drain it with idleIo before asserting. Calling
 * initializedCache a second time acts as a restart, so files written between the two calls are
 * found by the second initialize.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconTarget;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.BackgroundTask;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.bgtask.ErrorBeaconTask;
import com.elvovia.ad.internal.bgtask.OmidJsLibDownloadTask;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.cache.CacheLoadTask;
import com.elvovia.ad.internal.cache.ConfigState;
import com.elvovia.ad.internal.cache.FileCache;
import com.elvovia.ad.internal.cache.ImageLoader;
import com.elvovia.ad.internal.cache.MediaConfigHolder;
import com.elvovia.ad.internal.exception.InvalidEnumValueException;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.movie.partialcache.MovieCacheListener;
import com.elvovia.ad.internal.storage.CacheKeys;
import com.elvovia.ad.internal.storage.ContentCacheManager;
import com.elvovia.ad.internal.storage.FileReadTask;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.StorageFileReader;
import com.elvovia.ad.internal.storage.StorageFileWriter;
import com.elvovia.ad.internal.storage.StorageRoot;
import com.elvovia.ad.internal.util.Clock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import standin.StandInServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AdInternalsTest {
    private Context context;
    private HandlerProvider io;
    /**
     * This is the folder the cache keeps its files in. Tests write and inspect files here
     * directly, bypassing the manager.
     */
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        io = new HandlerProvider();
        dir = new File(context.getCacheDir(), "com.elvovia");
    }

    /**
     * Builds a manager over the app cache directory and initializes it with SDK version 7. The
     * test fails unless initialization succeeds.
     */
    private ContentCacheManager initializedCache() {
        ContentCacheManager ccm = new ContentCacheManager(new StorageRoot(context.getCacheDir(), new Logger()), io, new Clock(), new Logger());
        assertTrue(ccm.initialize(7).success);
        return ccm;
    }

    /**
     * Runs every message queued on the disk looper. Without it, posted writes, reads and setting
     * saves would not yet have happened when the assertions run.
     */
    private void idleIo() {
        shadowOf(io.get().getLooper()).idle();
    }

    /**
     * Writes a raw file straight into the cache folder to set up what the next initialize will
     * find.
     */
    private void write(String name, String content) throws Exception {
        Files.write(new File(dir, name).toPath(), content.getBytes());
    }

    /**
     * After a restart with the same version 7, the entry with a .success marker is permanent and
     * ready, and the one without is temporary and not ready. The orphan marker and the
     * unrecognised name are deleted. Of two user-setting files, the one with the larger number
     * wins, giving DISABLED.
     */
    @Test
    public void initializeKeepsCompleteEntriesAndTheNewestSetting() throws Exception {
        // The writes below need the folder that this first initialize sets up.
        initializedCache();
        write("res-5.done.mp4", "m");
        write("res-5.done.mp4.success", "");
        write("res-6.half.mp4", "h");
        write("res-6.gone.mp4.success", "");
        write("zzz", "?");
        write("us-100", "soundEnabled:ENABLED");
        write("us-200", "soundEnabled:DISABLED");

        ContentCacheManager ccm = initializedCache();

        assertEquals("7", new String(Files.readAllBytes(new File(dir, "sdk.version").toPath())));
        assertFalse(new File(dir, "zzz").exists());
        assertFalse(new File(dir, "res-6.gone.mp4.success").exists());
        assertTrue(ccm.permanentEntries.get("res-5.done.mp4").storage.isReady());
        assertFalse(ccm.temporaryEntries.get("res-6.half.mp4").storage.isReady());
        assertEquals(Ad.EnabledState.DISABLED, ccm.getUserSetting().soundEnabled);
        // Only the unfinished entry is listed as temporary.
        assertEquals(List.of("res-6.half.mp4"), ccm.listTemporaryKeys());
    }

    /**
     * Initializing with version 8 over a folder recorded as version 7 deletes cached resources but
     * keeps the user setting.
     */
    @Test
    public void aNewSdkVersionClearsAllButTheUserSetting() throws Exception {
        initializedCache();
        write("res-5.done.mp4", "m");
        write("us-100", "soundEnabled:ENABLED");
        ContentCacheManager ccm = new ContentCacheManager(new StorageRoot(context.getCacheDir(), new Logger()), io, new Clock(), new Logger());
        assertTrue(ccm.initialize(8).success);
        assertFalse(new File(dir, "res-5.done.mp4").exists());
        assertEquals(Ad.EnabledState.ENABLED, ccm.getUserSetting().soundEnabled);
    }

    /**
     * Each save is posted to the disk looper, so it is drained after each one. After two saves, a
     * reinitialized manager reads DISABLED and only one us- file remains, so a save replaces the
     * earlier file instead of adding another.
     */
    @Test
    public void theSoundSettingSurvivesAReinitialisation() throws Exception {
        ContentCacheManager ccm = initializedCache();
        ccm.setUserSetting(new UserSetting(Ad.EnabledState.ENABLED));
        idleIo();
        ccm.setUserSetting(new UserSetting(Ad.EnabledState.DISABLED));
        idleIo();

        assertEquals(Ad.EnabledState.DISABLED, initializedCache().getUserSetting().soundEnabled);
        assertEquals(1, dir.list((d, name) -> name.startsWith("us-")).length);
    }

    @Test
    public void aResourceIsWrittenMarkedDoneAndReadBack() {
        ContentCacheManager ccm = initializedCache();
        // The same URL yields the same FileCache object, so the writer and the later reader share
        // one entry.
        FileCache cache = ccm.getCacheEntry(new Resource("https://cdn.example/movie.mp4", false));
        assertSame(cache, ccm.getCacheEntry(new Resource("https://cdn.example/movie.mp4", false)));
        List<String> events = new ArrayList<>();
        // Storage is created for 10 bytes, and this listener hears once for each write task that
        // succeeds.
        StorageFileWriter writer = cache.createStorage(10, new StorageFileWriter.WriterListener() {
            public void onSuccess() { events.add("written"); }
            public void onError(AdException ex) { events.add(ex.getDescription()); }
        });
        // The ten bytes go in two tasks, offsets 0 to 5 and then 6 to 9. The looper runs them in
        // the order posted.
        io.get().post(new FileWriteTask(writer, "0123456789".getBytes(), 0, 6));
        io.get().post(new FileWriteTask(writer, "0123456789".getBytes(), 6, 4));
        // The close is queued behind the writes and the load behind the close. Once drained, the
        // entry reports size 10 and a .success file sits beside it.
        writer.postClose();
        io.get().post(new CacheLoadTask(cache, new FileCache.FetchListener() {
            public void onReady() { events.add("ready"); }
            public void onError(AdException error) { events.add(error.getDescription()); }
        }));
        idleIo();
        assertEquals(Integer.valueOf(10), cache.getSize().value);
        assertTrue(new File(cache.getFilePath() + ".success").exists());

        MovieCacheListener listener = new MovieCacheListener() {
            public void onRead(StorageFileReader reader, byte[] data, int length) {
                events.add(new String(data, 0, length));
            }
            public void onEnd() { events.add("end"); }
        };
        // Read errors arrive through this field rather than through an overridden method.
        listener.errorListener = error -> events.add(error.errorCode.name());
        // Reading starts at offset 4, so the first 4-byte read returns "4567".
        StorageFileReader reader = cache.read(4, listener);
        // Expected trace: the first read gives "4567" then end, and the second gives the last two
        // bytes "89" then end. A length of -1 is reported as a negative-length error, and the read
        // after that finds the reader already closed.
        io.get().post(new FileReadTask(reader, 4));
        io.get().post(new FileReadTask(reader, 4));
        io.get().post(new FileReadTask(reader, -1));
        io.get().post(new FileReadTask(reader, 4));
        idleIo();

        assertEquals(Arrays.asList("written", "written", "ready", "4567", "end", "89", "end",
                "FILE_READER_READ_NEGATIVE_LENGTH", "FILE_READER_ALREADY_CLOSED"), events);
    }

    /**
     * Native graphics mode gives Robolectric real bitmap encoding and decoding, so the PNG below
     * decodes to its true width.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLoadThroughTheCacheAndBadOnesReportTheDecodeError() throws Exception {
        // After this first initialize, both files are placed under the keys the cache builds for
        // their URLs, each with its success marker, so the second initialize treats them as
        // complete.
        initializedCache();
        Resource good = new Resource("https://cdn.example/icon.png", true);
        Resource bad = new Resource("https://cdn.example/bad.png", true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 bitmap saved as PNG, so a successful load reports width 4.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(dir, CacheKeys.buildCacheKey(good)).toPath(), png.toByteArray());
        // Plain text stored under an image key, to force the decode failure.
        write(CacheKeys.buildCacheKey(bad), "not an image");
        write(CacheKeys.toSuccessKey(CacheKeys.buildCacheKey(good)), "");
        write(CacheKeys.toSuccessKey(CacheKeys.buildCacheKey(bad)), "");
        ContentCacheManager ccm = initializedCache();

        List<Object> results = new ArrayList<>();
        ImageLoader.LoadListener listener = new ImageLoader.LoadListener() {
            public void onLoaded(Bitmap bitmap) { results.add(bitmap.getWidth()); }
            public void onFailed(AdException error) { results.add(error.errorCode); }
        };
        ImageLoader loader = new ImageLoader(new Logger(), ccm);
        loader.load(good, listener);
        loader.load(bad, listener);
        // The disk looper is drained first, then the main looper for anything posted there.
        idleIo();
        shadowOf(Looper.getMainLooper()).idle();

        // contains is used because the order of the two results is not checked.
        assertTrue(results.contains(4));
        assertTrue(results.contains(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE));
    }

    /**
     * Runs real worker threads against a local server that serves the served folder and records
     * each request.
     */
    @Test
    public void backgroundTasksReachTheServerAndFailuresWaitForARetry() throws Exception {
        File served = new File(context.getCacheDir(), "served");
        new File(served, "js").mkdirs();
        Files.write(new File(served, "js/omid.js").toPath(), "var omid;".getBytes());
        Files.write(new File(served, "beacon").toPath(), new byte[0]);
        StandInServer server = new StandInServer(served);
        try {
            ContentCacheManager ccm = initializedCache();
            HttpClient http = new HttpClient();
            Logger logger = new Logger();
            // With one worker, the five queued tasks run in queue order, which the recorded
            // request list checks.
            BackgroundTaskRunner runner = new BackgroundTaskRunner(1, new Clock(), logger);
            runner.taskQueue.add(new AdBeaconTask(new AdBeacon(BeaconTarget.MAIN, "https://cdn.example/beacon"), new Serializer(), http));
            runner.taskQueue.add(new ErrorBeaconTask(new ErrorBeacon("https://cdn.example/beacon",
                    new AdException(ErrorCode.OMID_JS_LIB_DOWNLOAD_FAILED)), new Serializer(), http, logger));
            runner.taskQueue.add(new OmidJsLibDownloadTask("https://cdn.example/js/omid.js", http, ccm, logger));
            runner.taskQueue.add(new OmidJsLibDownloadTask("https://cdn.example/js/missing.js", http, ccm, logger));
            runner.taskQueue.add(new VastBeaconTask("https://cdn.example/missing", http));
            runner.startWorkers();
            // Polls up to 100 times at 100 ms each, about ten seconds, until two failed tasks are
            // waiting.
            for (int i = 0; i < 100 && runner.waitingTasks.size() < 2; i++) {
                Thread.sleep(100);
            }

            // The error beacon is a POST carrying its error code. The missing script and the
            // missing path fail and wait with retry count 1, while the fetched script is stored
            // under its URL.
            assertEquals("[GET /beacon, POST /beacon [OMID_JS_LIB_DOWNLOAD_FAILED],"
                    + " GET /js/omid.js, GET /js/missing.js, GET /missing]", server.requests().toString());
            assertEquals("var omid;", ccm.getOmidJsLib("https://cdn.example/js/omid.js"));
            assertNull(ccm.getOmidJsLib("https://cdn.example/js/missing.js"));
            assertEquals(1, runner.waitingTasks.get(0).retryCount);
            assertEquals(BackgroundTask.TaskType.OmidJsLibRequest, runner.waitingTasks.get(0).type);
            assertEquals(BackgroundTask.TaskType.VastBeaconRequest, runner.waitingTasks.get(1).type);

            // With two workers a failed beacon waits out its delay, and a task that throws is retried.
            server.setStatus("/fail", 500);
            // Two workers run at once: one sends a beacon to /fail, which answers 500, and the
            // other task sleeps 300 ms and then throws.
            BackgroundTaskRunner two = new BackgroundTaskRunner(2, new Clock(), logger);
            two.taskQueue.add(new AdBeaconTask(new AdBeacon(BeaconTarget.MAIN, "https://cdn.example/fail"), new Serializer(), http));
            two.taskQueue.add(new BackgroundTask(BackgroundTask.TaskType.VastBeaconRequest) {
                public boolean execute() throws Exception {
                    Thread.sleep(300);
                    throw new IllegalStateException("down");
                }
            });
            server.clearRequests();
            two.startWorkers();
            // Waits until some task is waiting and a request has been seen, then 500 ms more.
            // Still only one request to /fail may exist, so the failed beacon is held back for its
            // delay.
            for (int i = 0; i < 100 && (two.waitingTasks.isEmpty() || server.requests().isEmpty()); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            assertEquals(1, server.requests().size());
            assertEquals(1, two.waitingTasks.get(0).retryCount);

            // A wake that comes before the wait is not lost.
            BackgroundTaskRunner.WorkerHandle handle = new BackgroundTaskRunner.WorkerHandle(Thread.currentThread());
            long start = System.currentTimeMillis();
            handle.wake();
            // With a pending wake, await(3000) must return early. A lost wake would wait the full
            // 3000 ms and fail the under-2000 check.
            handle.await(3000);
            assertTrue(System.currentTimeMillis() - start < 2000);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The holder starts with first at step 0. Updates re-send first, then second, null and second
     * again. Only the two switches to second are heard, since an unchanged or null config is not.
     * All five states, the initial one included, are kept.
     */
    @Test
    public void mediaConfigListenersHearOnlyRealChanges() {
        MediaConfig first = new MediaConfig();
        MediaConfigHolder holder = new MediaConfigHolder(new ConfigState(new BaseConfig(), first, 0));
        List<MediaConfig> heard = new ArrayList<>();
        com.elvovia.ad.internal.cache.MediaConfigListener listener = heard::add;
        holder.addMediaConfigListener(listener);
        MediaConfig second = new MediaConfig();
        // updateConfig maps the last state to the next, so each step carries the previous
        // baseConfig forward.
        holder.updateConfig(last -> new ConfigState(last.baseConfig, first, 1));
        holder.updateConfig(last -> new ConfigState(last.baseConfig, second, 2));
        holder.updateConfig(last -> new ConfigState(last.baseConfig, null, 3));
        holder.updateConfig(last -> new ConfigState(last.baseConfig, second, 4));

        assertEquals(List.of(second, second), heard);
        assertEquals(5, holder.getConfigs().size());
    }

    @Test
    public void slotConfigsBeaconsAndWireEnums() throws Exception {
        Ad.Config three = new Ad.Config();
        three.configId = 3;
        Ad.Config seven = new Ad.Config();
        seven.configId = 7;
        AdBeacon view = new AdBeacon(BeaconTarget.MAIN, "https://cdn.example/view");
        // Only creative type, player type, slot mapping, configs and view beacons are set;
        // everything else is null or 0.
        Ad ad = new Ad(null, com.elvovia.ad.CreativeType.MOVIE, null, null, null, null, null, null, null, 0, null, null,
                com.elvovia.ad.internal.ad.MoviePlayerType.PARTIAL_CACHE_PLAYER, null, null, null, null, null, null, null, 0,
                null, null, null, null, null, null, null, null, null, null, null,
                List.of(new Ad.SlotToConfigId("s1", 3), new Ad.SlotToConfigId("s1", 7)), List.of(three, seven),
                null, 0, null, null, List.of(view), null, null, null);

        // Slot s1 maps to configs 3 and then 7, and the later mapping is returned. An unmapped
        // slot gives null.
        assertSame(seven, Ad.findConfigBySlotId(ad, "s1"));
        assertNull(Ad.findConfigBySlotId(ad, "s2"));
        assertSame(view, ad.findViewBeacon(BeaconTarget.MAIN));
        // This is false even though PARTIAL_CACHE_PLAYER is set.
        assertFalse(ad.isPartialCacheMovie());
        // Wire value 2 is TOP_RIGHT. An unknown value such as 9 throws with ENUM_UNKNOWN_POSITION.
        assertEquals(Ad.Config.Position.TOP_RIGHT, Ad.Config.Position.fromValue(2));
        try {
            Ad.Config.Position.fromValue(9);
            fail();
        } catch (InvalidEnumValueException e) {
            assertEquals(ErrorCode.ENUM_UNKNOWN_POSITION, e.errorCode);
        }
    }

    @Test
    public void cacheFileNamesAreClassified() {
        String key = CacheKeys.buildCacheKey(new Resource("https://cdn.example/a/b.mp4", true));
        // A resource key is res-5, a dot, 40 lowercase hex characters and the URL's .mp4
        // extension.
        assertTrue(key.matches("res-5\\.[0-9a-f]{40}\\.mp4"));
        assertArrayEquals(
                new CacheKeys.KeyType[] {CacheKeys.KeyType.PERMANENT_RESOURCE, CacheKeys.KeyType.SUCCESS,
                        CacheKeys.KeyType.USER_SETTING, CacheKeys.KeyType.SDK_VERSION, CacheKeys.KeyType.UNKNOWN},
                new CacheKeys.KeyType[] {CacheKeys.getKeyType(key), CacheKeys.getKeyType(CacheKeys.toSuccessKey(key)),
                        CacheKeys.getKeyType("us-17"), CacheKeys.getKeyType("sdk.version"), CacheKeys.getKeyType("zzz")});
        // stripSuccessSuffix exactly undoes toSuccessKey.
        assertEquals(key, CacheKeys.stripSuccessSuffix(CacheKeys.toSuccessKey(key)));
    }
}
