/*
 * Loads, plays and measures a video ad through ADGPlayerAdManager in a Robolectric activity, with
 * StandInServer serving the VAST XML and media under "examples". Network work runs on other
 * threads, so the helpers sleep in real time while idling the main looper, then move its clock
 * forward. Playback timing is driven only by those clock advances and by toggling the container's
 * visibility. The last step drives DiskLruCache directly to show size-based trimming and journal
 * growth.
 */
package com.socdm.adgeneration.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.socdm.adgeneration.utils.AdIDUtils;
import com.socdm.adgeneration.video.cache.DiskLruCache;
import com.socdm.adgeneration.video.view.AdView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import b.c.a.a.b.b.a.AdSession;
import standin.StandInServer;

/**
 * Plays the app's part for a video ad: an Activity with a container, a listener that prints, and
 * the stand-in server serving examples/adg (the VAST XML and its media file).
 */
@RunWith(RobolectricTestRunner.class)
public class AdgVideoExample {
    /**
     * Gives background threads about 0.5 s of real time (20 × 25 ms) to post their results, idling
     * the main looper after each sleep. It then advances the looper clock by millis so timed posts
     * come due.
     */
    private static void idle(long millis) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits at most 100 × 50 ms, about 5 s, then idles once more so results posted with the last
     * change also run.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(0);
    }

    /**
     * A down and an up at the same instant and at point (1, 1) form a tap for the view's click
     * handling.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("examples"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ADGPlayerAdListener printer = new ADGPlayerAdListener() {
            public void onReadyToPlayAd() { System.out.println("   listener: onReadyToPlayAd"); }
            public void onFailedToPlayAd(ADGPlayerError error) { System.out.println("   listener: onFailedToPlayAd " + error); }
            public void onStartVideo() { System.out.println("   listener: onStartVideo"); }
            public void onCompleteVideo() { System.out.println("   listener: onCompleteVideo"); }
        };

        System.out.println("1. load right after construction (the ad ID is fetched off the main thread),"
                + " a media 404, play before ready, then load and cache");
        AdvertisingIdClient.info = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        // The first load gets a 404 for the media file and is restored to 200 after play is tried
        // before the ad is ready.
        server.setStatus("/adg/video.mp4", 404);
        ADGPlayerAdManager manager = new ADGPlayerAdManager(activity, "48547");
        manager.setAdListener(printer);
        manager.load();
        // Two requests means the VAST request and the media request have both reached the server.
        waitUntil(() -> server.requests().size() >= 2);
        System.out.println("   first request: " + server.requests().get(0) + ", ad ID kept: " + AdIDUtils.getAdvertisingId());
        manager.play(container);
        server.setStatus("/adg/video.mp4", 200);
        manager.load();
        waitUntil(manager::isReady);
        System.out.println("   cached media: " + manager.getActiveAdPath());

        System.out.println("2./3. play into the container; playback starts once in view for 1 s");
        // Registers a 2000 ms duration for the cached file so ShadowMediaPlayer can prepare and
        // complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.getActiveAdPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        manager.play(container);
        // Played twice into the same container, and the child count printed next shows what the
        // second call added.
        manager.play(container);
        System.out.println("   container children: " + container.getChildCount() + " " + container.getChildAt(0).getClass().getSimpleName());
        System.out.println("   measurement: " + AdSession.events);
        AdView adView = (AdView) container.getChildAt(0);
        // The visibility schedule is 0.5 s in view, hidden, 1.2 s in view (past the 1 s
        // threshold), hidden again, then 4 s in view, which is longer than the 2 s media.
        idle(500);
        System.out.println("   after 0.5 s in view: (nothing yet)");
        container.setVisibility(View.INVISIBLE);
        idle(300);
        container.setVisibility(View.VISIBLE);
        idle(1200);
        container.setVisibility(View.INVISIBLE);
        idle(300);
        System.out.println("   left the view: paused");
        container.setVisibility(View.VISIBLE);
        idle(4000);

        System.out.println("4. information icon: tap, wait 3 s, tap twice");
        // The information icon is taken as child 1 of the VAST player and its label as the icon's
        // child 0.
        ViewGroup icon = (ViewGroup) adView.getVastPlayer().getChildAt(1);
        tap(icon);
        idle(0);
        System.out.println("   label width after the first tap: " + icon.getChildAt(0).getWidth());
        idle(3000);
        System.out.println("   label width 3 s later: " + icon.getChildAt(0).getWidth());
        tap(icon);
        idle(0);
        tap(icon);
        System.out.println("   opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        idle(0);
        for (StandInServer.Request request : server.requests()) {
            System.out.println("   server saw: " + request);
        }
        server.stop();

        System.out.println("5. disk cache: trim to 100 bytes, then journal rebuild");
        File dir = new File(activity.getCacheDir(), "example-cache");
        // Three 40-byte entries make 120 bytes against a 100-byte limit, so at least one must be
        // dropped, and dropping one leaves 80. "a" is read after "b" is committed, so "b" becomes
        // the least recently used entry before "c" arrives.
        DiskLruCache cache = DiskLruCache.open(dir, 100);
        for (String key : new String[] {"a", "b", "c"}) {
            Files.write(cache.tempFile(key).toPath(), new byte[40]);
            cache.commit(key);
            if (key.equals("b")) {
                cache.get("a");
            }
        }
        // 2000 reads of "c" grow the journal, and the sleep below gives any background trim or
        // rebuild time to finish before the size and journal line count are printed.
        for (int i = 0; i < 2000; i++) {
            cache.get("c");
        }
        Thread.sleep(500);
        System.out.println("   size " + cache.size() + ", b kept: " + (cache.get("b") != null)
                + ", journal lines: " + Files.readAllLines(new File(dir, "journal").toPath()).size());
        // Clears the static ad-ID info set at the start.
        AdvertisingIdClient.info = null;
    }
}
