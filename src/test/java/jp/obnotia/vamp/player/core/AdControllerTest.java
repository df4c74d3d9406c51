/*
 * Tests AdController's VAST loading and media caching and the VAMPPlayerActivity it launches, with
 * a StandInServer over examples and VAST documents read from examples/player. load hands a
 * document to loadAd and waits until the listener reports receive or a failure. startPlayer then
 * has the controller start the player, sends the configuration extra through Java serialization
 * and back, and builds the activity from that intent. Callbacks go into calls, /player/track
 * requests are read by tracked, and AdSession.events lists the calls made on the session in order.
 */
package jp.obnotia.vamp.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.obnotia.vamp.VAMPConfiguration;
import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import b.c.a.a.b.b.a.AdSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    private StandInServer server;
    private Activity host;
    private AdController controller;
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("examples"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new AdController(host);
        controller.setListener(new PlayerEventListener() {
            public void onReceive(VAMPPlayerResult r) { calls.add("receive"); }
            public void onDownloadStart(String mediaUrl) { calls.add("downloadStart"); }
            public void onFail(VAMPPlayerResult r, VAMPPlayerError error) { calls.add("fail " + error); }
            public void onPlay(VAMPPlayerResult r) { calls.add("play"); }
            public void onComplete(VAMPPlayerResult r) { calls.add("complete"); }
            public EndCard onShowEndCard(VAMPPlayerResult r) { calls.add("showEndCard"); return null; }
            public void onClose(VAMPPlayerResult r, boolean completed, boolean skipped) { calls.add("close " + completed + " " + skipped); }
            public void onSendBeacon(String event, Map<String, String> params) { calls.add("beacon " + event); }
        });
        // AdSession.events is static, so it is emptied for each test to allow exact comparisons.
        AdSession.events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        // The cancelable flag lives on the shared VAMPConfiguration instance, so the cancelable
        // test's setting is undone here.
        VAMPConfiguration.getInstance().setPlayerCancelable(false);
    }

    /**
     * Up to 200 rounds of 25 ms, about five seconds, idling the main looper between checks; it
     * returns on timeout without failing.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String xml(String name) throws Exception {
        return Files.readString(Path.of("examples/player", name));
    }

    List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/player/track")) {
                events.add(request.query.substring("event=".length()));
            }
        }
        return events;
    }

    /**
     * Preparation delay in ms given to the shadow MediaPlayer by the next startPlayer; 0 unless a
     * test sets it first.
     */
    int preparationDelay;

    ActivityController<VAMPPlayerActivity> startPlayer() throws Exception {
        controller.startPlayer(host);
        // Under Robolectric the start only records the intent, so the activity is built from it by
        // hand below.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Writing the extra out and reading it back requires it to be serializable and hands the
        // activity a separate copy rather than the controller's object.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(intent.getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey"));
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", (java.io.Serializable) in.readObject());
        }
        // Registers a 10000 ms video for the cached path; the 11 second runs in the tests go past
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.adContent.getVideoUrl()), new ShadowMediaPlayer.MediaInfo(10000, preparationDelay));
        return Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
    }

    void load(String name) throws Exception {
        controller.loadAd(xml(name));
        waitFor(() -> calls.contains("receive") || calls.stream().anyMatch(c -> c.startsWith("fail")));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of the type, or null when there is none.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadsThroughAWrapperCachesTheMediaAndReusesIt() throws Exception {
        // The wrapper is followed to its ad, the media is downloaded into the cache directory, and
        // the first request carries an eight-digit cb value.
        load("wrapper.xml");
        assertEquals(List.of("downloadStart", "receive"), calls);
        assertTrue(server.requests().get(0).query.matches("cb=\\d{8}"));
        assertTrue(controller.adContent.getVideoUrl().startsWith(host.getCacheDir().getPath()));

        calls.clear();
        server.clearRequests();
        // A second load of the same ad finds the cached file, so there is no downloadStart and no
        // request for the video.
        load("ad.xml");
        assertEquals(List.of("receive"), calls);
        assertTrue(server.requests().stream().noneMatch(r -> r.path.equals("/adg/video.mp4")));

        // A release before the loaded ad's posted block runs leaves nothing to do.
        controller.loadAd(xml("ad.xml"));
        controller.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyMediaFileIsPassedOverAndAMissingOneOrAFailedDownloadFails() throws Exception {
        // A MediaFile holding only whitespace is skipped; with nothing else to choose, the load
        // fails with FILE_NOT_FOUND.
        String empty = "<MediaFile type=\"video/mp4\" width=\"64\" height=\"36\"> </MediaFile>";
        controller.loadAd("<VAST><Ad id=\"empty\"><InLine>" + empty + "</InLine></Ad></VAST>");
        waitFor(() -> !calls.isEmpty());
        // An AVC decoder is registered before the second load, where the empty file is placed
        // before the real one and the 404 makes its download fail with CACHE_SERVICE_ERROR.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        server.setStatus("/adg/video.mp4", 404);
        controller.loadAd(xml("ad.xml").replace("<MediaFile ", empty + "<MediaFile "));
        waitFor(() -> calls.size() == 3);
        assertEquals(List.of("fail FILE_NOT_FOUND", "downloadStart", "fail CACHE_SERVICE_ERROR"), calls);
    }

    @Test
    public void playsToTheEndWithItsTrackingAndClosesOnce() throws Exception {
        load("ad.xml");
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        // Eleven seconds runs past the 10000 ms video; the seven tracking events arrive in any
        // order, so they are compared sorted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> tracked().size() == 7);
        assertEquals(List.of("complete", "firstQuartile", "impression", "midpoint", "progress-3s", "start", "thirdQuartile"),
                tracked().stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals("0", find(player.get().getWindow().getDecorView(), jp.obnotia.vamp.player.view.SoundButton.class).getText().toString());

        // Closing twice still yields a single close callback, and the player finishes.
        player.get().onCtlClickEvent("close_button");
        player.get().onCtlClickEvent("close_button");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("downloadStart", "receive", "play", "showEndCard", "complete", "close true false"), calls);
        assertTrue(player.get().isFinishing());
        // The session registers the player and three obstructions, reports start with the duration
        // and volume, then each quartile and complete, and finishes once.
        assertEquals(List.of("createAdSession([https://cdn.example/player/verify.js], example-ref)", "registerAdView(FrameLayout)",
                "start", "addObstruction(FrameLayout)", "addObstruction(FrameLayout)", "addObstruction(FrameLayout)",
                "loaded(nonSkippable autoPlay=true STANDALONE)", "impression", "start(10000.0, 1.0)", "firstQuartile",
                "midpoint", "thirdQuartile", "complete", "registerAdView(FrameLayout)", "finish"), AdSession.events);
    }

    @Test
    public void theSoundIconsMuteAndUnmute() throws Exception {
        load("ad.xml");
        // The 100 ms preparation delay lets the buffering report below arrive before the video is
        // prepared.
        preparationDelay = 100;
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        // Buffering that is reported before the video is prepared, with no duration yet.
        player.get().onBuffering(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.view.ViewGroup sound = (android.view.ViewGroup) find(player.get().getWindow().getDecorView(),
                jp.obnotia.vamp.player.view.EndCardView.class).getView(jp.obnotia.vamp.layout.LayoutConfig.ViewType.SOUND_CONTAINER);
        // The sound container's second child mutes and its first unmutes, which tracks mute and
        // unmute and sends volume changes of 0.0 and then 1.0 to the session.
        sound.getChildAt(1).performClick();
        sound.getChildAt(0).performClick();
        waitFor(() -> tracked().contains("unmute"));

        assertTrue(tracked().containsAll(List.of("mute", "unmute")));
        assertTrue(String.join(" ", AdSession.events).contains("volumeChange(0.0) volumeChange(1.0)"));
    }

    @Test
    public void theEndCardClicksThroughAndTheOptOutLinkOpensItsPage() throws Exception {
        load("ad.xml");
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The privacy link opens the opt-out page without waiting for the end card.
        find(player.get().getWindow().getDecorView(), jp.obnotia.vamp.player.view.PrivacyLinkView.class).performClick();
        assertEquals("https://vendor.example/optout/", shadowOf(player.get()).getNextStartedActivity().getDataString());

        // The install button tracks click, opens the landing page and finishes the player.
        player.get().onCtlClickEvent("install_button");
        waitFor(() -> tracked().contains("click"));
        assertEquals("https://vendor.example/landing", shadowOf(player.get()).getNextStartedActivity().getDataString());
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void aCancelableAdPausesAndAsksThenSkipsOrContinues() throws Exception {
        // With a cancelable player, back pauses and asks; the negative button carries on and the
        // positive button skips, closing with completed false and skipped true and reporting
        // skipped to the session.
        VAMPConfiguration.getInstance().setPlayerCancelable(true);
        load("ad.xml");
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        player.get().onBackPressed();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.get().onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> tracked().contains("resume"));

        assertEquals("close false true", calls.get(calls.size() - 1));
        assertTrue(tracked().containsAll(List.of("pause", "resume")));
        assertTrue(AdSession.events.contains("skipped"));
    }

    @Test
    public void theWebEndCardShowsOnceAndHandlesItsEvents() throws Exception {
        // The media URL names a webview end card, whose encoded url parameter is the page that the
        // EndCardWebView loads.
        controller.setMediaUrl("https://cdn.example/player/ec?type=webview&url=https%3A%2F%2Fcdn.example%2Fplayer%2Fendcard.html", true);
        load("ad.xml");
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        jp.obnotia.vamp.player.view.EndCardWebView web = find(player.get().getWindow().getDecorView(), jp.obnotia.vamp.player.view.EndCardWebView.class);
        assertEquals("https://cdn.example/player/endcard.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> tracked().contains("creativeView"));

        jp.obnotia.vamp.player.view.WebEventHost bridge = (jp.obnotia.vamp.player.view.WebEventHost) shadowOf(web).getJavascriptInterface("vamp");
        // Bridge events 1 and 2 together copy the page URL to the clipboard and open it in an
        // activity.
        bridge.event(1);
        bridge.event(2);
        shadowOf(Looper.getMainLooper()).idle();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(web.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(web.getUrl(), shadowOf(player.get()).getNextStartedActivity().getDataString());
        // A close from the page ends with a completed close, and creativeView was tracked only
        // once.
        bridge.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tracked().stream().filter("creativeView"::equals).count());
        assertEquals("close true false", calls.get(calls.size() - 1));
    }

    @Test
    public void theControllerClosesThePlayerAndARecreatedPlayerGoesOn() throws Exception {
        load("ad.xml");
        ActivityController<VAMPPlayerActivity> player = startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("close")));
        jp.obnotia.vamp.player.view.PlayerInfo video = find(player.get().getWindow().getDecorView(), jp.obnotia.vamp.player.view.PlayerInfo.class);
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 3750);

        // A second controller with its own listener is put into controller so that startPlayer
        // launches its ad.
        AdController second = new AdController(host);
        List<String> closes = new ArrayList<>();
        second.setListener(new PlayerEventListener() {
            public void onReceive(VAMPPlayerResult r) { }
            public void onDownloadStart(String mediaUrl) { }
            public void onFail(VAMPPlayerResult r, VAMPPlayerError error) { }
            public void onPlay(VAMPPlayerResult r) { }
            public void onComplete(VAMPPlayerResult r) { }
            public EndCard onShowEndCard(VAMPPlayerResult r) { return null; }
            public void onClose(VAMPPlayerResult r, boolean completed, boolean skipped) { closes.add(completed + " " + skipped); }
            public void onSendBeacon(String event, Map<String, String> params) { }
        });
        second.loadAd(xml("ad.xml"));
        waitFor(() -> second.adContent != null && second.adContent.getVideoUrl() != null);
        controller = second;
        ActivityController<VAMPPlayerActivity> other = startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // sendCloseBroadcast closes that player after 2 s, reporting completed and skipped as
        // false and finishing the activity.
        second.sendCloseBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("false false"), closes);
        assertTrue(other.get().isFinishing());
    }

    @Test
    public void anArAdReportsThroughBeaconsAndNotByHttp() throws Exception {
        load("ad-ar.xml");
        startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> calls.contains("beacon complete"));
        Thread.sleep(200);

        assertEquals(List.of("beacon unmute", "beacon impression", "beacon start", "beacon firstQuartile", "beacon midpoint",
                "beacon thirdQuartile", "beacon complete"),
                calls.stream().filter(c -> c.startsWith("beacon") && !c.equals("beacon progress")).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of(), tracked());
    }
}
