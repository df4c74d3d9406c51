/*
 * Drives VAMP loads and shows end to end under Robolectric. A StandInServer over examples/vamp
 * answers the mediation, config and event requests, and FiveAdVideoReward's static loadErrors and
 * silentSlots decide how each slot answers a load. setUp swaps in a fresh CloudConfig singleton by
 * reflection, clears the network config and sets a 15 second ad timeout, so no test inherits
 * cached remote config; tearDown resets the static privacy settings, reward key and frequency
 * caps. The listener from vamp records each callback as a string, while events and requests read
 * back what reached the server, so tests check both callback order and reported events.
 */
package jp.obnotia.vamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdVideoReward;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import jp.obnotia.vamp.config.CloudConfig;
import jp.obnotia.vamp.config.ErrorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VAMPTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("examples/vamp"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // instance is a static field set through reflection; replacing it drops any config state
        // held by the previous test's instance.
        Field instance = CloudConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, newCloudConfig());
        FiveAd.config = null;
        VAMPManager.adTimeoutSeconds = 15;
    }

    /**
     * Builds a CloudConfig through its declared no-argument constructor instead of getInstance,
     * with setAccessible so this works even if the constructor is not public.
     */
    static CloudConfig newCloudConfig() throws Exception {
        java.lang.reflect.Constructor<CloudConfig> constructor = CloudConfig.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        FiveAdVideoReward.loadErrors.clear();
        FiveAdVideoReward.silentSlots.clear();
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
        VAMPPrivacySettings.setChildDirected(VAMPPrivacySettings.ChildDirected.UNKNOWN);
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN);
        VAMP.setRewardKey("");
        // Frequency caps are kept beyond a single VAMP object, so they are cleared with the
        // activity as context to keep them out of later tests.
        VAMP.clearAllFrequencyCaps(activity);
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

    private VAMP vamp(String placementId) {
        VAMP vamp = new VAMP(activity);
        vamp.setPlacementId(placementId);
        vamp.setListener(new VAMP.VAMPListener() {
            public void onStartLoading(VAMPAd ad) { calls.add("startLoading " + ad.getSeqId()); }
            public void onLoadSuccess(VAMPAd ad) { calls.add("loadSuccess " + ad.getAdnwName()); }
            public void onLoadFailure(VAMPAd ad, VAMPError error, ErrorInfo info) { calls.add("loadFailure " + error); }
            public void onFailed(VAMPAd ad, VAMPError error, ErrorInfo info) { calls.add("failed " + error + " " + info.getMessage()); }
            public void onExpired(String placementId) { calls.add("expired " + placementId); }
            public void onOpened(VAMPAd ad) { calls.add("opened"); }
            public void onCompleted(VAMPAd ad) { calls.add("completed"); }
            public void onClosed(VAMPAd ad, boolean rewarded) { calls.add("closed " + rewarded); }
        });
        return vamp;
    }

    /**
     * Reads the event parameter of each /event request, splitting the query on & so the other
     * parameters may come in any order; substring(6) drops the six characters of "event=".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/event")) {
                for (String parameter : request.query.split("&")) {
                    if (parameter.startsWith("event=")) {
                        events.add(parameter.substring(6));
                    }
                }
            }
        }
        return events;
    }

    private List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                found.add(request.query);
            }
        }
        return found;
    }

    /**
     * A full load and show of placement1, checking callback order, the IDLE end state and the six
     * reported events.
     */
    @Test
    public void loadsAndShowsThroughTheWaterfallAndReportsEachEvent() throws Exception {
        VAMP.setRewardKey("user-42");
        VAMP vamp = vamp("placement1");
        vamp.load();
        waitFor(vamp::isReady);
        assertTrue(vamp.show());
        waitFor(() -> calls.contains("closed true"));

        // One startLoading and one loadSuccess come before the show callbacks, so the first
        // network in the waterfall loads.
        assertEquals(List.of("startLoading seq-1001", "loadSuccess LINEAds", "opened", "completed", "closed true"), calls);
        assertEquals(VAMPManager.VAMPState.IDLE, vamp.manager.state);
        // Events are sent asynchronously and may arrive in any order, so the test waits for six,
        // gives stragglers 200 ms and compares them sorted.
        waitFor(() -> events().size() >= 6);
        Thread.sleep(200);
        List<String> events = events();
        Collections.sort(events);
        assertEquals(List.of("AdRequest", "Close", "Complete", "LoadStart", "Open", "Receive"), events);
        // The reward key set before load must appear in each event request's query.
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/event")) {
                assertTrue(request.query, request.query.contains("reward_key=user-42"));
            }
        }
    }

    @Test
    public void failuresEndInIdleWithTheirError() throws Exception {
        // A null placement id fails with INVALID_PARAMETER.
        vamp(null).load();
        // A 500 from the mediation endpoint ends in SERVER_ERROR with the HTTP code in the
        // message.
        server.setStatus("/mediation/p500.json", 500);
        VAMP failing = vamp("p500");
        failing.load();
        waitFor(() -> calls.size() == 2);
        // The noad placement's response ends in NO_ADNETWORK with an empty message.
        vamp("noad").load();
        waitFor(() -> calls.size() == 3);
        // Both slots fail: NO_FILL is reported as NO_ADSTOCK and INTERNAL_ERROR as
        // ADNETWORK_ERROR, each after its own startLoading, and then the whole load fails. The
        // waits are running totals of callbacks: 1 + 1 = 2, then 3, then 3 + 5 = 8.
        FiveAdVideoReward.loadErrors.put("slot-a", "NO_FILL");
        FiveAdVideoReward.loadErrors.put("slot-b", "INTERNAL_ERROR");
        VAMP allFailing = vamp("placement1");
        allFailing.load();
        waitFor(() -> calls.size() == 8);

        assertEquals(List.of("failed INVALID_PARAMETER locationId is not set.",
                "failed SERVER_ERROR HTTP response code 500",
                "failed NO_ADNETWORK ",
                "startLoading seq-1001", "loadFailure NO_ADSTOCK", "startLoading seq-1001", "loadFailure ADNETWORK_ERROR",
                "failed NO_ADSTOCK Failed to all adnetwork."), calls);
        assertEquals(VAMPManager.VAMPState.IDLE, failing.manager.state);
        assertEquals(VAMPManager.VAMPState.IDLE, allFailing.manager.state);
        // The NO_FILL failure also reaches /event with an error_msg parameter, sent
        // asynchronously, hence the wait.
        waitFor(() -> noFillReport() != null);
        assertTrue(noFillReport(), noFillReport().contains("&error_msg=FiveAdInterface"));
    }

    private String noFillReport() {
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/event") && request.query.contains("NO_FILL")) {
                return request.query;
            }
        }
        return null;
    }

    @Test
    public void aLaterNetworkCountsOnlyWhenTheWaterfallReachesIt() throws Exception {
        // Each case makes one slot silent. When slot-a is silent it times out and the waterfall
        // moves on to slot-b, which loads; when slot-b is silent it is never reached because
        // slot-a loads first, so no timeout appears.
        String[][] cases = {
                {"slot-a", "startLoading seq-1001", "loadFailure MEDIATION_TIMEOUT", "startLoading seq-1001",
                        "loadSuccess LINEAds", "opened", "completed", "closed true"},
                {"slot-b", "startLoading seq-1001", "loadSuccess LINEAds", "opened", "completed", "closed true"}};
        for (String[] expected : cases) {
            calls.clear();
            FiveAdVideoReward.silentSlots.clear();
            FiveAdVideoReward.silentSlots.add(expected[0]);
            VAMP vamp = vamp("placement1");
            vamp.load();
            waitFor(() -> !calls.isEmpty());
            // Fifteen seconds of looper time matches adTimeoutSeconds from setUp, so a silent
            // first slot times out before show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(vamp.show());
            waitFor(() -> calls.contains("closed true"));

            assertEquals(List.of(expected).subList(1, expected.length), calls);
        }
    }

    @Test
    public void aSilentNetworkTimesOutThenTheNextThenTheWholeLoad() throws Exception {
        // With both slots silent and a 5 second mediation timeout, five seconds of looper time
        // times out each network in turn and then the whole load, which ends in IDLE.
        FiveAdVideoReward.silentSlots.add("slot-a");
        FiveAdVideoReward.silentSlots.add("slot-b");
        VAMP.setMediationTimeout(5);
        VAMP vamp = vamp("placement1");
        vamp.load();
        waitFor(() -> calls.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(List.of("startLoading seq-1001", "loadFailure MEDIATION_TIMEOUT", "startLoading seq-1001",
                "loadFailure MEDIATION_TIMEOUT", "failed MEDIATION_TIMEOUT "), calls);
        assertEquals(VAMPManager.VAMPState.IDLE, vamp.manager.state);
    }

    @Test
    public void frequencyCapsCountOpensRefuseShowsAndPersist() throws Exception {
        VAMP vamp = vamp("placement1");
        // A second setFrequencyCap for the same placement does not replace the first, so the limit
        // stays at 1.
        VAMP.setFrequencyCap("placement1", 1, 60);
        VAMP.setFrequencyCap("placement1", 5, 60);
        assertEquals(1, VAMP.getFrequencyCappedStatus("placement1").getImpressionLimit());
        vamp.load();
        waitFor(vamp::isReady);
        vamp.show();
        waitFor(() -> calls.contains("closed true"));
        VAMPFrequencyCappedStatus status = VAMP.getFrequencyCappedStatus("placement1");
        assertTrue(status.isCapped());
        assertEquals(1, status.getImpressions());
        // The cap lasts 60 minutes, 3600 seconds, from the open; the range up to 10 s below that
        // leaves time for the test's own run.
        assertTrue(status.getRemainingTime() > 3590 && status.getRemainingTime() <= 3600);

        VAMP again = vamp("placement1");
        again.load();
        waitFor(again::isReady);
        // A new instance still loads, but show returns false and reports FREQUENCY_CAPPED.
        assertFalse(again.show());
        assertTrue(calls.contains("failed FREQUENCY_CAPPED Frequency capped."));

        // resetFrequencyCap lifts the capped state, and clearFrequencyCap removes the cap so that
        // the limit reads 0.
        VAMP.resetFrequencyCap("placement1");
        assertFalse(VAMP.getFrequencyCappedStatus("placement1").isCapped());
        VAMP.clearFrequencyCap(activity, "placement1");
        assertEquals(0, VAMP.getFrequencyCappedStatus("placement1").getImpressionLimit());
    }

    @Test
    public void privacySettingsReachTheRequestAndTheNetworkConfig() throws Exception {
        VAMPPrivacySettings.setChildDirected(VAMPPrivacySettings.ChildDirected.TRUE);
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.TRUE);
        VAMP vamp = vamp("placement1");
        vamp.load();
        waitFor(vamp::isReady);
        // The mediation request carries consent UNKNOWN and child_directed TRUE, while the network
        // config receives the AGE_ALL rating and TRUE child-directed treatment.
        String query = requests("/mediation/placement1.json").get(0);
        assertTrue(query, query.contains("consent=UNKNOWN&child_directed=TRUE"));
        assertEquals("AGE_ALL", FiveAd.config.getFiveAdAgeRating().name());
        assertEquals("TRUE", FiveAd.config.getNeedChildDirectedTreatment().name());

        // The /adid count covers both loads, the first with consent UNKNOWN and the second with
        // DENIED.
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.DENIED);
        VAMP denied = vamp("placement1");
        denied.load();
        waitFor(denied::isReady);
        assertEquals(1, requests("/adid/placement1.json").size());
    }

    @Test
    public void theRemoteConfigIsCachedAndAFailureBacksOff() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // The first request fetches /gcplog.json and the second is answered from the cache, so
        // both succeed with a single fetch.
        CloudConfig.getInstance().requestConfig(activity, results::add);
        waitFor(() -> results.size() == 1);
        CloudConfig.getInstance().requestConfig(activity, results::add);
        assertEquals(List.of(true, true), results);
        assertEquals(1, requests("/gcplog.json").size());
        assertEquals("https://cdn.example/event", CloudConfig.getValue(activity, "event_url"));

        // Clearing the cache preferences forces the next request to fetch again.
        activity.getSharedPreferences("jp.obnotia.vamp.cache", 0).edit().clear().commit();
        // A 503 fails that fetch and stores failed_date, and the request after it also fails
        // without fetching, leaving the fetch count at 2.
        server.setStatus("/gcplog.json", 503);
        CloudConfig.getInstance().requestConfig(activity, results::add);
        waitFor(() -> results.size() == 3);
        CloudConfig.getInstance().requestConfig(activity, results::add);
        assertEquals(List.of(true, true, false, false), results);
        assertEquals(2, requests("/gcplog.json").size());
        assertTrue(activity.getSharedPreferences("jp.obnotia.vamp.CloudConfiguration", 0).getLong("failed_date", 0) > 0);
    }

    @Test
    public void aLoadedAdExpires() throws Exception {
        VAMP vamp = vamp("placement1");
        vamp.load();
        waitFor(vamp::isReady);
        // The private expirationTask is run directly instead of waiting for its timer; idling the
        // main looper then lets the expiry reach the listener, clear readiness and report an
        // Expire event.
        Field task = VAMPManager.class.getDeclaredField("expirationTask");
        task.setAccessible(true);
        ((TimerTask) task.get(vamp.manager)).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("expired placement1", calls.get(calls.size() - 1));
        assertFalse(vamp.isReady());
        waitFor(() -> events().contains("Expire"));
        assertTrue(events().contains("Expire"));
    }
}
