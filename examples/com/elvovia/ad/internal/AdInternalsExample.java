/*
 * Exercises the ad SDK's internal cache, storage, image, background-task, media-config and Ad
 * lookup classes under Robolectric, printing each result in numbered steps. Steps 1 to 4 share one
 * ContentCacheManager over the "com.elvovia" folder in the app cache dir and the single io
 * handler. Those steps post their work to that handler, and nothing runs until idle() drains the
 * loopers, so each step posts first and idles after. Step 5 instead uses BackgroundTaskRunner
 * worker threads and polls real time until a task is parked for retry. Steps 6 to 8 are plain
 * synchronous calls.
 */
package com.elvovia.ad.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconTarget;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.AdBeaconTask;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.bgtask.ErrorBeaconTask;
import com.elvovia.ad.internal.bgtask.OmidJsLibDownloadTask;
import com.elvovia.ad.internal.bgtask.VastBeaconTask;
import com.elvovia.ad.internal.cache.CacheLoadTask;
import com.elvovia.ad.internal.cache.ConfigState;
import com.elvovia.ad.internal.cache.FileCache;
import com.elvovia.ad.internal.cache.ImageLoader;
import com.elvovia.ad.internal.cache.MediaConfigHolder;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.movie.partialcache.MovieCacheListener;
import com.elvovia.ad.internal.storage.CacheKeys;
import com.elvovia.ad.internal.storage.ContentCacheManager;
import com.elvovia.ad.internal.storage.FileCloseTask;
import com.elvovia.ad.internal.storage.FileReadTask;
import com.elvovia.ad.internal.storage.FileWriteTask;
import com.elvovia.ad.internal.storage.StorageFileReader;
import com.elvovia.ad.internal.storage.StorageFileWriter;
import com.elvovia.ad.internal.storage.StorageRoot;
import com.elvovia.ad.internal.util.Clock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/** Plays the SDK caller's part on the app's cache dir and the stand-in server; prints what each job did. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdInternalsExample {
    /**
     * Its handler runs every FileWriteTask, CacheLoadTask, FileReadTask and FileCloseTask posted
     * below, and the same instance is handed to each ContentCacheManager. One idle() can therefore
     * drain all of that work.
     */
    private final HandlerProvider io = new HandlerProvider();

    /**
     * Drains the io looper first and then the main looper. Step 4 calls this twice so that
     * messages queued onto either looper during the first pass also run.
     */
    private void idle() {
        shadowOf(io.get().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Logger logger = new Logger();
        File dir = new File(context.getCacheDir(), "com.elvovia");
        StorageRoot root = new StorageRoot(context.getCacheDir(), logger);

        System.out.println("1. initialise the content cache");
        // This first manager initialises the folder before the stray files exist. The second
        // manager then initialises over them, so the before and after listings show what
        // initialisation keeps. The argument 1 is passed unchanged to every initialize call.
        new ContentCacheManager(root, io, new Clock(), logger).initialize(1);
        Files.write(new File(dir, "stale.tmp").toPath(), "x".getBytes());
        // An empty success marker whose data file is absent, written next to an unrelated .tmp
        // file.
        Files.write(new File(dir, "res-6.orphan.mp4.success").toPath(), new byte[0]);
        System.out.println("   before: " + Arrays.toString(dir.list()));
        ContentCacheManager ccm = new ContentCacheManager(root, io, new Clock(), logger);
        System.out.println("   initialize: " + ccm.initialize(1).success + ", after: " + Arrays.toString(dir.list()));

        System.out.println("2. keep the sound setting");
        ccm.setUserSetting(new UserSetting(Ad.EnabledState.ENABLED));
        // Runs any storage write that setUserSetting posted to io before a fresh manager reads the
        // same folder. Without it the re-initialised manager could print the older setting.
        idle();
        ContentCacheManager again = new ContentCacheManager(root, io, new Clock(), logger);
        again.initialize(1);
        System.out.println("   after re-initialisation: " + again.getUserSetting());

        System.out.println("3. write a resource, mark it done, read it back");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        Resource image = new Resource("https://cdn.example/img/banner.png", false);
        // The entry is keyed from the resource, and getKey() is listed again in step 8 next to its
        // success key.
        FileCache cache = again.getCacheEntry(image);
        StorageFileWriter writer = cache.createStorage(bytes.length, new StorageFileWriter.WriterListener() {
            public void onSuccess() { System.out.println("   chunk written"); }
            public void onError(AdException ex) { System.out.println("   write error " + ex.getDescription()); }
        });
        // The PNG is written in two posted halves: bytes.length / 2 and the remainder. For a
        // length of 75 that is offset 0 for 37 bytes, then offset 37 for 38 bytes, so odd lengths
        // lose nothing. Both run in posting order on one handler.
        io.get().post(new FileWriteTask(writer, bytes, 0, bytes.length / 2));
        io.get().post(new FileWriteTask(writer, bytes, bytes.length / 2, bytes.length - bytes.length / 2));
        writer.postClose();
        // Posted after both writes, so on the io handler it runs only once they have finished.
        io.get().post(new CacheLoadTask(cache, new FileCache.FetchListener() {
            public void onReady() { System.out.println("   ready: " + cache.getKey()); }
            public void onError(AdException error) { System.out.println("   not ready: " + error.getDescription()); }
        }));
        idle();
        MovieCacheListener reads = new MovieCacheListener() {
            public void onRead(StorageFileReader reader, byte[] data, int length) { System.out.println("   read " + length + " bytes"); }
            public void onEnd() { }
        };
        reads.errorListener = error -> System.out.println("   read error " + error.getDescription());
        // Reading starts at offset 0. The request sizes 16, 4096 and 16 exceed a tiny PNG in the
        // middle, so the printed lengths show how a read near the end and one past it are
        // reported.
        StorageFileReader reader = cache.read(0, reads);
        io.get().post(new FileReadTask(reader, 16));
        io.get().post(new FileReadTask(reader, 4096));
        io.get().post(new FileReadTask(reader, 16));
        io.get().post(new FileCloseTask(reader));
        idle();

        System.out.println("4. load images through the cache");
        // Uses the manager that already holds the complete PNG from step 3.
        ImageLoader loader = new ImageLoader(logger, again);
        ImageLoader.LoadListener printer = new ImageLoader.LoadListener() {
            public void onLoaded(Bitmap bitmap) { System.out.println("   loaded " + bitmap.getWidth() + "x" + bitmap.getHeight()); }
            public void onFailed(AdException error) { System.out.println("   failed " + error.getDescription()); }
        };
        loader.load(image, printer);
        Resource text = new Resource("https://cdn.example/img/broken.png", false);
        // Writes non-image bytes straight under the key buildCacheKey gives this resource. The
        // cache file therefore exists but cannot be decoded as a bitmap.
        Files.write(new File(dir, CacheKeys.buildCacheKey(text)).toPath(), "not an image".getBytes());
        // Loads that hand-written file into the cache entry before the loader asks for it. The
        // empty listener ignores the outcome.
        io.get().post(new CacheLoadTask(again.getCacheEntry(text), new FileCache.FetchListener() {
            public void onReady() { }
            public void onError(AdException error) { }
        }));
        loader.load(text, printer);
        idle();
        idle();

        System.out.println("5. background tasks against the stand-in server");
        File served = new File(context.getCacheDir(), "served");
        new File(served, "js").mkdirs();
        Files.write(new File(served, "js/omid.js").toPath(), "var omid = {};".getBytes());
        // An empty file, so the beacon path exists but has no content.
        Files.write(new File(served, "beacon").toPath(), new byte[0]);
        StandInServer server = new StandInServer(served);
        HttpClient http = new HttpClient();
        // Tasks are queued on taskQueue before startWorkers, so the workers find all five waiting.
        // The first argument, 1, is passed unchanged.
        BackgroundTaskRunner runner = new BackgroundTaskRunner(1, new Clock(), logger);
        runner.taskQueue.add(new AdBeaconTask(new AdBeacon(BeaconTarget.MAIN, "https://cdn.example/beacon"), new Serializer(), http));
        runner.taskQueue.add(new VastBeaconTask("https://cdn.example/beacon?event=start", http));
        runner.taskQueue.add(new ErrorBeaconTask(new ErrorBeacon("https://cdn.example/beacon",
                new AdException(ErrorCode.FILE_READER_ALREADY_CLOSED, "example")), new Serializer(), http, logger));
        runner.taskQueue.add(new OmidJsLibDownloadTask("https://cdn.example/js/omid.js", http, again, logger));
        // No file under "served" matches this path, so this beacon is the one expected to fail and
        // wait.
        runner.taskQueue.add(new VastBeaconTask("https://cdn.example/missing", http));
        runner.startWorkers();
        // Polls at most 100 times at 100 ms, about 10 s, and stops as soon as any task sits in
        // waitingTasks. The get(0) below reads the first waiting task, so it needs this loop to
        // have ended with one present.
        for (int i = 0; i < 100 && runner.waitingTasks.isEmpty(); i++) {
            Thread.sleep(100);
        }
        for (StandInServer.Request request : server.requests()) {
            System.out.println("   server saw: " + request);
        }
        server.stop();
        System.out.println("   getOmidJsLib: " + again.getOmidJsLib("https://cdn.example/js/omid.js"));
        System.out.println("   waiting for a retry: " + runner.waitingTasks.get(0).type
                + " (retry " + runner.waitingTasks.get(0).retryCount + ")");

        System.out.println("6. media config updates");
        MediaConfig first = new MediaConfig();
        // The holder starts on first. Each updateConfig receives the current state and returns the
        // next one. The first update keeps the very same MediaConfig object and the second
        // supplies a new one. The listener compares by reference, so the output shows whether an
        // unchanged config is announced.
        MediaConfigHolder holder = new MediaConfigHolder(new ConfigState(new BaseConfig(), first, 0));
        com.elvovia.ad.internal.cache.MediaConfigListener listener =
                config -> System.out.println("   listener told: " + (config == first ? "first" : "second"));
        holder.addMediaConfigListener(listener);
        System.out.println("   update to the same config");
        holder.updateConfig(last -> new ConfigState(last.baseConfig, first, 1));
        System.out.println("   update to a new config");
        holder.updateConfig(last -> new ConfigState(last.baseConfig, new MediaConfig(), 2));

        System.out.println("7. ad lookups and wire enums");
        Ad.Config config = new Ad.Config();
        config.configId = 7;
        // Only a few positional arguments are set: the raw "{}", MOVIE, two slot mappings for s1
        // (to 3 and to 7), a single config whose id is 7, and one MAIN view beacon. The printed
        // configId shows which mapping the lookup resolved.
        Ad ad = new Ad("{}", CreativeType.MOVIE, null, null, null, null, null, null, null, 0, null, null, null, null,
                null, null, null, null, null, null, 0, null, null, null, null, null, null, null, null, null, null, null,
                List.of(new Ad.SlotToConfigId("s1", 3), new Ad.SlotToConfigId("s1", 7)), List.of(config),
                null, 0, null, null, List.of(new AdBeacon(BeaconTarget.MAIN, "https://cdn.example/view")), null, null, null);
        System.out.println("   config of s1: " + Ad.findConfigBySlotId(ad, "s1").configId);
        System.out.println("   view beacon for MAIN: " + ad.findViewBeacon(BeaconTarget.MAIN).url);
        System.out.println("   Position.fromValue(2): " + Ad.Config.Position.fromValue(2));
        // Position.fromValue throws AdException for a value it does not know. The catch prints the
        // description rather than ending the run.
        try {
            Ad.Config.Position.fromValue(9);
        } catch (AdException e) {
            System.out.println("   Position.fromValue(9): " + e.getDescription());
        }

        System.out.println("8. cache file names");
        // Classifies five names: the entry's own key, its success key, and three other names.
        for (String name : new String[] {cache.getKey(), CacheKeys.toSuccessKey(cache.getKey()), "us-17", "sdk.version", "zzz"}) {
            System.out.println("   " + name + " -> " + CacheKeys.getKeyType(name));
        }
    }
}
