/*
 * Runs VAMP rewarded video end to end in a Robolectric activity. The run covers remote config,
 * load and show, frequency caps, expiry, failure paths and consent, with StandInServer serving
 * "examples/vamp". Several statics carry state between steps and are set and undone in place: the
 * reward key, privacy settings, FiveAdVideoReward's error and silence tables, and the ad-ID info.
 * Loads finish on other threads, so waitFor and settle sleep in real time while idling the main
 * looper.
 */
package jp.obnotia.vamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdVideoReward;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import jp.obnotia.vamp.config.CloudConfig;
import jp.obnotia.vamp.config.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Plays the app's part for rewarded video: an Activity with the manifest's permissions granted
 * and a listener that prints; the stand-in server serves examples/vamp.
 */
@RunWith(RobolectricTestRunner.class)
public class VampExample {
    /**
     * Polls up to 200 × 25 ms, about 5 s, and returns early once the condition holds. It does not
     * fail if the condition never becomes true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * About 0.5 s of real time, idling the main looper after each 25 ms sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each call makes a separate VAMP for the placement, so every step gets its own ad state and
     * printing listener.
     */
    private static VAMP vamp(Activity activity, String placementId) {
        VAMP vamp = new VAMP(activity);
        vamp.setPlacementId(placementId);
        vamp.setListener(new VAMP.VAMPListener() {
            public void onStartLoading(VAMPAd ad) { System.out.println("   onStartLoading " + ad.getAdnwName() + " " + ad.getSeqId()); }
            public void onLoadSuccess(VAMPAd ad) { System.out.println("   onLoadSuccess " + ad.getAdnwName() + " " + ad.getSeqId()); }
            public void onLoadFailure(VAMPAd ad, VAMPError error, ErrorInfo info) { System.out.println("   onLoadFailure " + error + " " + info.getMessage()); }
            public void onFailed(VAMPAd ad, VAMPError error, ErrorInfo info) { System.out.println("   onFailed " + error + " " + info.getMessage()); }
            public void onExpired(String placementId) { System.out.println("   onExpired " + placementId); }
            public void onOpened(VAMPAd ad) { System.out.println("   onOpened"); }
            public void onCompleted(VAMPAd ad) { System.out.println("   onCompleted"); }
            public void onClosed(VAMPAd ad, boolean rewarded) { System.out.println("   onClosed rewarded=" + rewarded); }
        });
        return vamp;
    }

    private static String cap(VAMPFrequencyCappedStatus status) {
        return "capped=" + status.isCapped() + " impressions=" + status.getImpressions() + "/" + status.getImpressionLimit()
                + " remainingTime=" + status.getRemainingTime() + "s";
    }

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("examples/vamp"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdvertisingIdClient.info = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);

        System.out.println("5. remote config: fetched, then answered from the cache");
        // The first request fetches. waitFor then blocks until the cache is valid, so the second
        // request can be answered from that cache.
        CloudConfig.getInstance().requestConfig(activity, ok -> System.out.println("   requestConfig: " + ok));
        waitFor(() -> CloudConfig.isCacheValid(activity));
        CloudConfig.getInstance().requestConfig(activity, ok -> System.out.println("   requestConfig again: " + ok));
        System.out.println("   event_url = " + CloudConfig.getValue(activity, "event_url"));

        System.out.println("1./7. load and show, with a reward key; 4. privacy settings");
        VAMP.setRewardKey("user-42");
        VAMPPrivacySettings.setUnderAgeOfConsent(VAMPPrivacySettings.UnderAgeOfConsent.FALSE);
        VAMPPrivacySettings.setChildDirected(VAMPPrivacySettings.ChildDirected.FALSE);
        VAMP vamp = vamp(activity, "placement1");
        // One impression per 60-minute window for placement1, set before the first load.
        VAMP.setFrequencyCap("placement1", 1, 60);
        vamp.load();
        waitFor(vamp::isReady);
        System.out.println("   FIVE config: ageRating=" + FiveAd.config.getFiveAdAgeRating() + ", childDirected="
                + FiveAd.config.getNeedChildDirectedTreatment() + ", gdprNonPersonalized="
                + FiveAd.config.getNeedGdprNonPersonalizedAdsTreatment());
        vamp.show();
        settle();

        // Reports the cap after the single show above, so the impressions count should match the
        // limit of 1.
        System.out.println("3. frequency cap 1 per 60 min: " + cap(VAMP.getFrequencyCappedStatus("placement1")));
        VAMP capped = vamp(activity, "placement1");
        capped.load();
        waitFor(capped::isReady);
        capped.show();
        // resetFrequencyCap and clearFrequencyCap are printed one after the other so the two
        // outcomes can be compared.
        VAMP.resetFrequencyCap("placement1");
        System.out.println("   after reset: " + cap(VAMP.getFrequencyCappedStatus("placement1")));
        VAMP.clearFrequencyCap(activity, "placement1");
        System.out.println("   after clear: " + cap(VAMP.getFrequencyCappedStatus("placement1")));

        System.out.println("6. the loaded ad expires (its expiry task run now)");
        // Reads VAMPManager's private expirationTask by reflection and runs it at once, so expiry
        // happens without waiting out its timer.
        Field task = VAMPManager.class.getDeclaredField("expirationTask");
        task.setAccessible(true);
        VAMP expiring = vamp(activity, "placement1");
        expiring.load();
        waitFor(expiring::isReady);
        ((TimerTask) task.get(expiring.manager)).run();
        settle();

        System.out.println("2. failures");
        // A null placement id, the first of four failure cases: no placement, a 500 for p500's
        // mediation file, a placement named "noad", and per-slot load errors.
        vamp(activity, null).load();
        server.setStatus("/mediation/p500.json", 500);
        vamp(activity, "p500").load();
        settle();
        vamp(activity, "noad").load();
        settle();
        FiveAdVideoReward.loadErrors.put("slot-a", "NO_FILL");
        FiveAdVideoReward.loadErrors.put("slot-b", "INTERNAL_ERROR");
        vamp(activity, "placement1").load();
        settle();
        FiveAdVideoReward.loadErrors.clear();
        System.out.println("   timeouts (5 s each, silent networks)");
        // Both slots stay silent, and the 5 s mediation timeout is reached by advancing the main
        // looper clock 5 s, not by waiting in real time.
        FiveAdVideoReward.silentSlots.add("slot-a");
        FiveAdVideoReward.silentSlots.add("slot-b");
        VAMP.setMediationTimeout(5);
        vamp(activity, "placement1").load();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        FiveAdVideoReward.silentSlots.clear();

        System.out.println("4. consent required (denied): the per-placement JSON");
        // Changed just before this load and set back to UNKNOWN at the end.
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.DENIED);
        VAMP denied = vamp(activity, "placement1");
        denied.load();
        waitFor(denied::isReady);
        settle();

        for (StandInServer.Request request : server.requests()) {
            System.out.println("   server saw: " + request);
        }
        server.stop();
        AdvertisingIdClient.info = null;
        VAMPPrivacySettings.setConsentStatus(VAMPPrivacySettings.ConsentStatus.UNKNOWN);
    }
}
