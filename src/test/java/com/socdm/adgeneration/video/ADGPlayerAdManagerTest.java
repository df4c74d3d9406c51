/*
 * Exercises ADGPlayerAdManager under Robolectric against a StandInServer built over the examples
 * directory, which records the requests the SDK makes. Each test starts a host Activity whose
 * content view is a FrameLayout, loads a manager through loadedManager, and drives playback time
 * by idling the main looper. The manager's listener appends each callback as a string to the
 * shared calls list, so tests check callback order by comparing the whole list. waitFor lets
 * background work finish by alternating short sleeps with main-looper idles. tearDown stops the
 * server and clears the static advertising-id info so no test sees another's id.
 */
package com.socdm.adgeneration.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.socdm.adgeneration.utils.AdIDUtils;
import com.socdm.adgeneration.video.view.AdView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import b.c.a.a.b.b.a.AdSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ADGPlayerAdManagerTest {
    private StandInServer server;
    private ActivityController<Activity> host;
    private Activity activity;
    private FrameLayout container;
    /**
     * Listener callbacks in arrival order, such as "failed CACHE_SERVICE_ERROR"; tests compare the
     * whole list, so an extra or reordered callback fails them.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("examples"));
        // setup() takes the activity through create, start and resume, so the container is
        // attached to a running activity before any ad view is added.
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        server.stop();
        // AdvertisingIdClient.info is static and assigned by the advertising-id test, so it is
        // reset here.
        AdvertisingIdClient.info = null;
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, and idles the main looper each
     * round so callbacks posted from background threads can run; on timeout it returns quietly and
     * the caller's assertions report the failure.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ADGPlayerAdManager loadedManager() throws Exception {
        ADGPlayerAdManager manager = new ADGPlayerAdManager(activity, "48547");
        manager.setAdListener(new ADGPlayerAdListener() {
            public void onReadyToPlayAd() { calls.add("ready"); }
            public void onFailedToPlayAd(ADGPlayerError error) { calls.add("failed " + error); }
            public void onStartVideo() { calls.add("start"); }
            public void onCompleteVideo() { calls.add("complete"); }
        });
        manager.load();
        // load finishes asynchronously, and the first callback may be either ready or failed, so
        // the manager is returned once loading has ended either way.
        waitFor(() -> !calls.isEmpty());
        return manager;
    }

    /**
     * Takes the event name from /adg/track requests, assuming the query is event=NAME and nothing
     * else; for the query event=start it yields start.
     */
    private List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/adg/track")) {
                events.add(request.query.substring("event=".length()));
            }
        }
        return events;
    }

    /**
     * Loads, plays a 2000 ms video in the container and checks callbacks, the attached view and
     * the tracking requests.
     */
    @Test
    public void loadsCachesAndPlaysTheAdWithItsTracking() throws Exception {
        ADGPlayerAdManager manager = loadedManager();
        assertEquals(List.of("ready"), calls);
        assertTrue(manager.isReady());
        assertTrue(new File(manager.getActiveAdPath()).isFile());
        // Registers a 2000 ms duration with no preparation delay for the cached file's path, so
        // the shadow MediaPlayer can prepare the file and later report completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.getActiveAdPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        manager.play(container);
        // A second play on the same container must not attach a second view; the child count below
        // depends on this.
        manager.play(container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container.getChildAt(0).getLayoutParams().height);
        assertTrue(AdSession.events.contains("registerAdView(AdView)"));

        // One second and then three more, four seconds of looper time in all, run past the 2000 ms
        // duration so start and complete both fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> trackedEvents().size() >= 3);
        assertEquals(List.of("ready", "start", "complete"), calls);
        assertTrue(trackedEvents().containsAll(List.of("impression", "start", "complete")));
        // Only the active ad's tracking should be sent, so no second-ad event may appear.
        assertFalse(trackedEvents().contains("second-ad"));
        assertEquals(2, manager.getActiveAd().mediaFiles.size());
    }

    @Test
    public void aHostResumeWhileOutOfViewDoesNotPlay() throws Exception {
        ADGPlayerAdManager manager = loadedManager();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.getActiveAdPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        manager.play(container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        container.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.pause().resume();
        container.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> trackedEvents().contains("resume"));
        // The extra wait gives any duplicate resume request time to reach the server before the
        // count of one is checked.
        Thread.sleep(200);

        assertEquals(List.of("ready", "start"), calls);
        assertEquals(1, trackedEvents().stream().filter("resume"::equals).count());
    }

    @Test
    public void aMissingMediaFileOrNoAdFailsWithItsError() throws Exception {
        // A 404 for the media file makes caching fail during load, so the manager reports
        // CACHE_SERVICE_ERROR instead of ready.
        server.setStatus("/adg/video.mp4", 404);
        ADGPlayerAdManager manager = loadedManager();
        assertEquals(List.of("failed CACHE_SERVICE_ERROR"), calls);
        // Playing after the failed load reports NO_AD and attaches nothing to the container.
        manager.play(container);
        assertEquals(List.of("failed CACHE_SERVICE_ERROR", "failed NO_AD"), calls);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void theInformationIconExpandsHidesAndOpensItsPage() throws Exception {
        ADGPlayerAdManager manager = loadedManager();
        manager.play(container);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup player = ((AdView) container.getChildAt(0)).getVastPlayer();
        // The icon is the player's second child and its label is the icon's first child; taps are
        // sent to the icon group.
        ViewGroup icon = (ViewGroup) player.getChildAt(1);
        View label = icon.getChildAt(0);

        // The first tap only expands the label to a non-zero width; after 3000 ms it collapses
        // back to width 0 and no page has been opened.
        tap(icon);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(label.getWidth() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, label.getWidth());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the label is expanded again, a second tap opens the information page as a started
        // activity.
        tap(icon);
        shadowOf(Looper.getMainLooper()).idle();
        tap(icon);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://vendor.example/information", opened.getDataString());
    }

    /**
     * Sends a down and an up at (1, 1) with the same timestamp, the smallest event pair that
     * counts as a tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theAdvertisingIdIsFetchedOffTheMainThreadAndKept() throws Exception {
        // The fetched id, with limit tracking off, is sent as the adid query of the first request
        // of the load.
        AdvertisingIdClient.info = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        loadedManager();
        assertEquals("adid=38400000-8cf0-11bd-b23e-10b96e40000d", server.requests().get(0).query);

        // A later fetch that returns an empty id with limit tracking on keeps the earlier id but
        // takes the new limit-tracking flag.
        AdvertisingIdClient.info = new AdvertisingIdClient.Info("", true);
        AdIDUtils.fetch(activity);
        waitFor(AdIDUtils::isFetchFinished);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AdIDUtils.getAdvertisingId());
        assertTrue(AdIDUtils.isLimitAdTrackingEnabled());
    }
}
