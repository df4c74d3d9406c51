/*
 * Drives the VAMP video player as a host app would. AdController loads an ad XML, startPlayer
 * produces an intent, and VAMPPlayerActivity is built from that intent with ShadowMediaPlayer told
 * the cached video lasts 10 s. Playback moves only when play() advances the main looper clock, and
 * settle() then gives background downloads and beacons real time to post back. Each step prints
 * and then clears the server's requests, so every listing belongs to one step. The statics changed
 * along the way (player cancelable, AdSession.events) are reset where a step depends on them.
 */
package jp.obnotia.vamp.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.player.core.AdController;
import jp.obnotia.vamp.player.core.CacheInitializer;
import jp.obnotia.vamp.player.core.PlayerEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import b.c.a.a.b.b.a.AdSession;
import standin.StandInServer;

/**
 * Plays the app's part for the video player: a host Activity that creates AdController with a
 * listener that prints; the stand-in server serves examples/player (ad XML, end card) and the
 * video of examples/adg; ShadowMediaPlayer plays the cached video for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class VampPlayerExample {
    private StandInServer server;
    private Activity host;

    /**
     * About 1 s of real time in 40 sleeps of 25 ms, idling the main looper after each.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Advancing by 11 s against the 10 s media runs playback past its end.
     */
    private static void play(long seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /**
     * With no name the controller is returned unloaded, so the caller can pass its own XML.
     * Progress beacons are left out of the printout.
     */
    private AdController controller(String name) throws Exception {
        AdController controller = new AdController(host);
        controller.setListener(new PlayerEventListener() {
            public void onReceive(VAMPPlayerResult r) { System.out.println("   onReceive " + r); }
            public void onDownloadStart(String mediaUrl) { System.out.println("   onDownloadStart " + mediaUrl); }
            public void onFail(VAMPPlayerResult r, VAMPPlayerError error) { System.out.println("   onFail " + error); }
            public void onPlay(VAMPPlayerResult r) { System.out.println("   onPlay"); }
            public void onComplete(VAMPPlayerResult r) { System.out.println("   onComplete " + r); }
            public EndCard onShowEndCard(VAMPPlayerResult r) { System.out.println("   onShowEndCard"); return null; }
            public void onClose(VAMPPlayerResult r, boolean completed, boolean skipped) { System.out.println("   onClose completed=" + completed + " skipped=" + skipped); }
            // Only beacons other than "progress" are printed.
            public void onSendBeacon(String event, Map<String, String> params) {
                if (!"progress".equals(event)) {
                    System.out.println("   onSendBeacon " + event);
                }
            }
        });
        if (name != null) {
            controller.loadAd(Files.readString(Path.of("examples/player", name)));
            settle();
        }
        return controller;
    }

    /** Starts the player as the app would; the cached video of the ad is known to play for 10 s. */
    private ActivityController<VAMPPlayerActivity> start(AdController controller, String adId) {
        // startPlayer only records an intent on the host, and the activity is built from that
        // intent below.
        controller.startPlayer(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The path depends on both the media URL and adId, which must be the id the ad was cached
        // under for the 10 s duration to reach the file the player opens.
        String mediaPath = CacheInitializer.getCachedPath("https://cdn.example/adg/video.mp4", adId);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaPath), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
    }

    /**
     * Depth-first search from the given view that returns the first EndCardWebView found, or null
     * if none.
     */
    private static jp.obnotia.vamp.player.view.EndCardWebView find(android.view.View view) {
        if (view instanceof jp.obnotia.vamp.player.view.EndCardWebView) {
            return (jp.obnotia.vamp.player.view.EndCardWebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            jp.obnotia.vamp.player.view.EndCardWebView found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void printRequests() {
        for (StandInServer.Request request : server.requests()) {
            System.out.println("   server saw: " + request);
        }
        // Clearing after printing leaves only the next step's requests in the next listing.
        server.clearRequests();
    }

    @Test
    public void run() throws Exception {
        server = new StandInServer(new File("examples"));
        host = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("1. load through a wrapper, cache the media and the end card; load again from the cache");
        // The sound header is served on ad.xml, which the wrapper below leads to.
        server.setHeader("/player/ad.xml", "X-AdVideo-Soundenabled", "1");
        AdController controller = controller("wrapper.xml");
        // Loads the same ad XML again into a fresh controller, this time from the cache.
        controller(null).loadAd(Files.readString(Path.of("examples/player/ad.xml")));
        settle();
        System.out.println("   an ad without media, and a media 404:");
        controller(null).loadAd("<VAST><Ad id=\"empty\"><InLine></InLine></Ad></VAST>");
        server.setStatus("/adg/video.mp4", 404);
        server.setStatus("/player/endcard.png", 404);
        AdController missing = controller(null);
        // Renaming the ad id to player-404 gives an id with nothing cached, so the media and
        // end-card 404s set above are actually fetched.
        missing.loadAd(Files.readString(Path.of("examples/player/ad-ar.xml")).replace("player-ar", "player-404"));
        settle();
        server.setStatus("/adg/video.mp4", 200);
        server.setStatus("/player/endcard.png", 200);
        printRequests();

        System.out.println("2./5. play to the end, then tap close");
        AdSession.events.clear();
        ActivityController<VAMPPlayerActivity> player = start(controller, "player-1");
        play(11);
        player.get().onCtlClickEvent("close_button");
        settle();
        printRequests();
        System.out.println("   measurement: " + AdSession.events);

        System.out.println("3. a cancelable player: back, continue, back, close");
        // Only while cancelable does back open a dialog. Negative continues play and positive
        // closes, and the flag is turned off again after this step.
        VAMPConfiguration.getInstance().setPlayerCancelable(true);
        player = start(controller("ad.xml"), "player-1");
        play(3);
        player.get().onBackPressed();
        System.out.println("   dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        play(1);
        player.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        VAMPConfiguration.getInstance().setPlayerCancelable(false);
        printRequests();

        System.out.println("4. a web end card and its events (copy the link, open outside, close)");
        AdController web = controller("ad.xml");
        // The end card URL carries a webview type and an encoded page URL.
        web.setMediaUrl("https://cdn.example/player/ec?type=webview&url=https%3A%2F%2Fcdn.example%2Fplayer%2Fendcard.html", true);
        player = start(web, "player-1");
        play(11);
        jp.obnotia.vamp.player.view.EndCardWebView view = find(player.get().getWindow().getDecorView());
        System.out.println("   web end card loaded " + shadowOf(view).getLastLoadedUrl());
        // Takes the object registered as the "vamp" JavaScript interface and calls it directly as
        // the page would.
        jp.obnotia.vamp.player.view.WebEventHost bridge = (jp.obnotia.vamp.player.view.WebEventHost) shadowOf(view).getJavascriptInterface("vamp");
        bridge.event(1);
        bridge.event(2);
        settle();
        System.out.println("   opened outside: " + shadowOf(player.get()).getNextStartedActivity().getDataString());
        bridge.close();
        settle();
        printRequests();

        System.out.println("6. recreated mid-play, then the controller closes the player");
        AdController closing = controller("ad.xml");
        player = start(closing, "player-1");
        play(4);
        // Recreates the activity 4 s into play, then plays 2 s more before the controller sends
        // its close broadcast.
        player.recreate();
        play(2);
        closing.sendCloseBroadcast();
        settle();
        System.out.println("   player finishing: " + player.get().isFinishing());
        printRequests();

        System.out.println("7. a VAMP-AR ad: beacons to the app instead of HTTP tracking");
        AdSession.events.clear();
        // Uses the ad id player-ar so the cached media path matches this ad.
        start(controller("ad-ar.xml"), "player-ar");
        play(11);
        printRequests();
        System.out.println("   measurement: " + AdSession.events);
        server.stop();
    }
}
