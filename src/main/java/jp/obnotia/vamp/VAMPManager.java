/*
 * Runs one rewarded-ad placement through a state machine that moves from IDLE to LOADING to LOADED
 * to SHOWING and back to IDLE, backed by a waterfall of network ads returned by a mediation
 * server. load() checks the device and placement, then chains several asynchronous steps: consent,
 * then the advertising ID, then an HTTP request. That builds the RewardedAd list, and loadAdAt
 * walks it. Each RewardedAd calls back into this class as its EventListener, so each callback
 * either advances adIndex or settles the state, and a successful load schedules an expiry timer.
 * show() enforces a per-placement frequency cap. Those caps live in a static map shared by every
 * instance, persisted to SharedPreferences, with map writes made while holding lock. setLocationId
 * is expected before load(), and load() must reach LOADED before show().
 */
package jp.obnotia.vamp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.config.AdvertisingIdLoader;
import jp.obnotia.vamp.config.ErrorInfo;
import jp.obnotia.vamp.config.EventReport;
import jp.obnotia.vamp.config.EventReporter;
import jp.obnotia.vamp.config.HttpRequest;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.config.NetworkChecker;
import jp.obnotia.vamp.config.TaskExecutor;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;

/**
 * Registered as the event listener of every RewardedAd it builds, so all network results come back
 * through the override methods below.
 */
class VAMPManager implements RewardedAd.EventListener {

    /**
     * Shared monitor for the static frequencyCaps map, the FrequencyCap objects inside it, and
     * consentRequired.
     */
    static final Object lock = new Object();

    /**
     * Per-network load timeout, kept in the range 5 to 60 by setAdTimeoutSeconds; it is read when
     * the ads are built, so a change applies from the next load.
     */
    static int adTimeoutSeconds = 15;
    /**
     * Written in the consent callback and read later in the advertising-ID callback, where it
     * picks both the request URL and the consent status.
     */
    static boolean consentRequired = false;

    /**
     * Keyed by the trimmed placement ID and static, so every manager for the same placement shares
     * one cap; SharedPreferences holds the copy that survives restarts.
     */
    private static HashMap<String, FrequencyCap> frequencyCaps = new HashMap<>();

    /**
     * Builds preference keys: joinKey("jp.obnotia.vamp.frequencycap.impressions", "123") gives
     * "jp.obnotia.vamp.frequencycap.impressions.123".
     */
    private static String joinKey(String prefix, String placementId) {
        return prefix + "." + placementId;
    }

    private VAMPManagerListener listener;
    Activity activity;

    /**
     * Declaration order matters, because changeState allows only a step to the next ordinal or a
     * return to IDLE.
     */
    enum VAMPState {
        IDLE,
        LOADING,
        LOADED,
        SHOWING
    }

    VAMPState state = VAMPState.IDLE;

    String locationId;

    /**
     * Waterfall entries in server order; adIndex points at the entry being loaded or already
     * loaded, and show() plays ads.get(adIndex).
     */
    ArrayList<RewardedAd> ads = new ArrayList<>();
    int adIndex = 0;

    /**
     * Created when a load succeeds and cancelled by resetState or just before an ad is shown, so a
     * loaded ad that is not shown expires on its own.
     */
    private Timer expirationTimer = null;
    private ExpirationTimerTask expirationTask = null;

    VAMPManager(Activity activity, VAMPManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The placement always comes from locationId; the network name and sequence ID are filled only
     * for a real ad, so failures raised before any ad exists still carry the placement.
     */
    private VAMPAd toVampAd(RewardedAd rewardedAd) {
        VAMPAd result = new VAMPAd();
        result.setPlacementId(locationId);
        if (rewardedAd != null) {
            result.setAdnwName(rewardedAd.getAdnwName());
            result.setSeqId(rewardedAd.getSeqId());
        }
        return result;
    }

    static void setAdTimeoutSeconds(int timeoutSeconds) {
        // Clamps to the range 5 to 60: 3 becomes 5, 90 becomes 60, and 20 stays 20.
        adTimeoutSeconds = Math.min(Math.max(5, timeoutSeconds), 60);
    }

    /**
     * A null context returns before the in-memory map is touched; otherwise both the preference
     * file and the map are emptied, and apply() writes the file asynchronously.
     */
    static void clearAllFrequencyCaps(Context context) {
        if (context == null) {
            Logger.error("context is null.");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> all = prefs.getAll();
        // Removes every key in the shared "jp.obnotia.vamp" file, not just the cap keys.
        if (all.size() > 0) {
            for (String key : all.keySet()) {
                editor.remove(key);
            }
            editor.apply();
        }

        // Clearing under lock keeps this in line with the other writers of the map.
        synchronized (lock) {
            frequencyCaps.clear();
        }
    }

    /**
     * Trims the ID, then deletes all four persisted keys for it (the limit, the time limit, the
     * start time and the impression count) and drops the in-memory entry. Only the successful path
     * returns early; every error falls through to the single log at the end.
     */
    static void clearFrequencyCap(Context context, String placementId) {
        String message = "";
        if (context == null) {
            message = "context is null";
        } else {
            if (placementId == null) {
                message = "placementId is null.";
            } else {
                placementId = placementId.trim();
                if (placementId.isEmpty()) {
                    message = "placementId is empty.";
                } else {
                    SharedPreferences prefs = context.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(joinKey("jp.obnotia.vamp.frequencycap.impressions", placementId));
                    editor.remove(joinKey("jp.obnotia.vamp.frequencycap.timelimit", placementId));
                    editor.remove(joinKey("jp.obnotia.vamp.frequencycap.starttime", placementId));
                    editor.remove(joinKey("jp.obnotia.vamp.frequencycap.impression", placementId));
                    editor.apply();

                    synchronized (lock) {
                        frequencyCaps.remove(placementId);
                    }

                    return;
                }
            }
        }

        Logger.error(message);
    }

    /**
     * Stores a cap only in memory; show() later writes it to preferences. Minutes must be between
     * 1 and 1440, which is one day. An existing entry with a positive limit is refused until
     * clearFrequencyCap runs, while an entry with a limit of 0 (such as one created by
     * setLocationId) is reused.
     */
    static void setFrequencyCap(String placementId, int impressions, int minutes) {
        String message = "";
        if (placementId == null) {
            message = "placementId is null.";
        } else {
            placementId = placementId.trim();
            if (placementId.isEmpty()) {
                message = "placementId is empty.";
            } else if (impressions <= 0) {
                message = "impressions must not be less than 1.";
            } else if (minutes <= 0 || minutes > 1440) {
                message = "minutes must be an integer between 1 and 1440.";
            } else {
                // Read outside the lock; the lock is held only for the write below.
                FrequencyCap fc = frequencyCaps.get(placementId);
                if (fc != null) {
                    if (fc.getImpressionLimit() > 0) {
                        message = "FrequencyCap has already been set. Please call clearFrequencyCap method before call this method.";
                        Logger.error(message);
                        return;
                    }
                } else {
                    fc = new FrequencyCap();
                }

                synchronized (lock) {
                    fc.setImpressionLimit(impressions);
                    fc.setTimeLimit(minutes);

                    frequencyCaps.put(placementId, fc);
                    Logger.trace("setFrequencyCap succeed. impressionLimit:" + fc.getImpressionLimit()
                            + " timeLimit:" + fc.getTimeLimit());
                    return;
                }
            }
        }

        Logger.error(message);
    }

    /**
     * Every failure ends the cycle: after the listener hears of it, resetState returns to IDLE,
     * destroys the stock and stops the expiry timer.
     */
    private void notifyFailed(VAMPAd ad, VAMPError error, ErrorInfo errorInfo) {
        if (listener != null) {
            listener.onFailed(ad, error, errorInfo);
        }
        resetState();
    }

    /**
     * The status falls back to Loading for IDLE and LOADED as well, so only SHOWING is reported
     * differently.
     */
    private void reportError(VAMPError vampError, String error, String listener) {
        EventReport report = new EventReport();

        report.setAdid(locationId);

        EventReport.AdStatus status = EventReport.AdStatus.Loading;
        if (state == VAMPState.LOADING) {
            status = EventReport.AdStatus.Loading;
        } else if (state == VAMPState.SHOWING) {
            status = EventReport.AdStatus.Showing;
        }
        report.setStatus(status);

        report.setError(error);

        report.setListener(listener);

        if (vampError != null) {
            report.setAdnwErrorCode(vampError.name());
        }

        EventReporter.getInstance().report(activity, report);
    }

    /**
     * A change to the same state is ignored, and so is any skip: IDLE to LOADING (ordinal 0 to 1)
     * passes, IDLE to LOADED (0 to 2) is dropped silently, and any state may return to IDLE. The
     * listener is told before the field changes, so during the callback state still holds the old
     * value.
     */
    private void changeState(VAMPState newState) {
        VAMPState oldState = state;
        if (newState == oldState) {
            return;
        }
        if (newState != VAMPState.IDLE && newState.ordinal() != oldState.ordinal() + 1) {
            return;
        }
        if (listener != null) {
            listener.onStateChanged(oldState, newState);
        }
        state = newState;
    }

    /**
     * For "Expire" the network name and SDK version are left out, while the sequence ID is still
     * sent when an ad is given.
     */
    private void reportAdEvent(RewardedAd rewardedAd, String event, String listener) {
        EventReport report = new EventReport();
        report.setAdid(locationId);

        EventReport.AdStatus status = EventReport.AdStatus.Loading;
        if (state == VAMPState.LOADING) {
            status = EventReport.AdStatus.Loading;
        } else if (state == VAMPState.SHOWING) {
            status = EventReport.AdStatus.Showing;
        }
        report.setStatus(status);

        if (rewardedAd != null) {
            if (!"Expire".equals(event)) {
                report.setAdnwName(rewardedAd.getAdnwName());
                report.setAdnwSdkVersion(rewardedAd.getAdnwSdkVersion());
            }
            report.setSeqid(rewardedAd.getSeqId());
        }

        report.setEvent(event);

        report.setListener(listener);

        EventReporter.getInstance().report(activity, report);
    }

    // Checks OS version, activity, permissions, connectivity, Play services and placement before loading
    private boolean checkAvailability(Activity activity, String placementId) {
        if (Build.VERSION.SDK_INT < VAMP.SupportedOSVersion()) {
            String message = "Supported API is " + VAMP.SupportedOSVersion() + " or higher.";
            Logger.error(message);
            onFail(null, VAMPError.NOT_SUPPORTED_OS_VERSION, new ErrorInfo().withMessage(message));
            return false;
        }

        // Only these parameter failures, and the missing placement below, also send an error
        // event; the environment failures only log and notify.
        if (activity == null) {
            Logger.error("VAMP must have activity instance.");
            String message = "VAMP must have activity instance.";
            onFail(
                    null,
                    VAMPError.INVALID_PARAMETER,
                    new ErrorInfo().withMessage(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "isVAMPAvailable");
            return false;
        }

        if (activity.isFinishing()) {
            Logger.error("Parent activity of VAMP have finished.");
            String message = "Parent activity of VAMP have finished.";
            onFail(
                    null,
                    VAMPError.INVALID_PARAMETER,
                    new ErrorInfo().withMessage(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "isVAMPAvailable");
            return false;
        }

        // PERMISSION_GRANTED is 0 and a denial is -1, so OR-ing both results leaves 0 only when
        // both permissions are granted.
        int permission = PackageManager.PERMISSION_GRANTED;
        permission |= activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        permission |= activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Logger.error("android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest.");
            onFail(
                    null,
                    VAMPError.SETTING_ERROR,
                    new ErrorInfo().withMessage("android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest."));
            return false;
        }

        if (!NetworkChecker.isConnected(activity)) {
            Logger.error("Need network connection.");
            onFail(
                    null,
                    VAMPError.NEED_CONNECTION,
                    new ErrorInfo().withMessage("Need network connection."));
            return false;
        }

        if (!AdvertisingIdLoader.isAvailable()) {
            Logger.error("Please get the Google Play services SDK to show ads.");
            onFail(
                    null,
                    VAMPError.SETTING_ERROR,
                    new ErrorInfo().withMessage("Please get the Google Play services SDK to show ads."));
            return false;
        }

        // locationId is null until setLocationId succeeds; an ID of only spaces becomes empty
        // after trimming and fails here.
        if (placementId == null || placementId.isEmpty()) {
            Logger.error("locationId is not set.");
            String message = "locationId is not set.";
            onFail(
                    null,
                    VAMPError.INVALID_PARAMETER,
                    new ErrorInfo().withMessage(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "isVAMPAvailable");
            return false;
        }

        return true;
    }

    /**
     * Restarts the counting window by zeroing the impression count and start time, while keeping
     * the limits; nothing is written to preferences here, and an unknown ID returns quietly.
     */
    static void resetFrequencyCap(String placementId) {
        String message = "";
        if (placementId == null) {
            message = "placementId is null.";
        } else {
            placementId = placementId.trim();
            if (placementId.isEmpty()) {
                message = "placementId is empty.";
            } else {
                FrequencyCap fc = frequencyCaps.get(placementId);

                synchronized (lock) {
                    if (fc != null) {
                        fc.setImpressions(0);
                        fc.setStartTime(0L);
                    }
                    return;
                }
            }
        }

        Logger.error(message);
    }

    // ローカルの広告在庫リストから広告読み込みを開始する
    // (Index番目から)
    private boolean loadAdAt(int index) {
        // Running off the end returns false, which callers treat as an exhausted stock and turn
        // into NO_ADSTOCK.
        if (index >= ads.size()) {
            return false;
        }

        RewardedAd ad = ads.get(index);
        // Every entry loads from the start; one that failed or timed out before the waterfall
        // reached it is passed over.
        if (!ad.isReady() && !ad.isLoadable()) {
            // The recursion advances the field, so callers must pass the current adIndex for the
            // parameter and the field to stay equal.
            return loadAdAt(++adIndex);
        }
        String adnw = ad.getAdnwName();
        Logger.info(String.format("Start loading %s. [%s]", adnw, ad.isReady() ? "READY" : "NOT READY"));

        onLoadStart(ad);

        // An ad that is already ready completes at once; onLoadSuccess accepts it because adIndex
        // already points at this entry.
        if (ad.isReady()) {
            onLoadSuccess(ad);
        } else {
            Logger.debug(String.format("Load %s. [%s]", adnw, ad.isLoading()));
        }
        return true;
    }

    private static boolean isLoading(VAMPState state) {
        return (state == VAMPState.LOADING);
    }

    /**
     * A null ID returns null, while an ID with no cap set gets an all-zero, uncapped status. When
     * the window has run out, impressions are reported as 0, the same value show() would reset the
     * count to.
     */
    static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        if (placementId == null) {
            Logger.error("placementId is null.");
            return null;
        }

        placementId = placementId.trim();

        FrequencyCap fc = frequencyCaps.get(placementId);
        if (fc != null && fc.isSet()) {
            boolean capped = fc.isCapped();
            int impressions = fc.getImpressions();
            int impressionLimit = fc.getImpressionLimit();
            int timeLimit = fc.getTimeLimit();
            int remainingTime = fc.getRemainingTime();
            if (remainingTime <= 0) {
                impressions = 0;
            }
            return new VAMPFrequencyCappedStatus(capped, impressions, impressionLimit, timeLimit, remainingTime);
        } else {
            return new VAMPFrequencyCappedStatus(false, 0, 0, 0, 0);
        }
    }

    /**
     * 短命ステートの状態を通常状態にリセットする
     */
    private void resetState() {
        // Steps run in this order: the listener sees the change to IDLE, then the network ads are
        // destroyed and the list is emptied, then the expiry timer is stopped.
        changeState(VAMPState.IDLE);
        destroyAds();
        cancelExpirationTimer();
    }

    /**
     * Destroys every network ad before emptying the list, so no entry keeps running after the
     * stock is dropped.
     */
    final void destroyAds() {
        for (RewardedAd rewardedAd : ads) {
            rewardedAd.destroy();
        }
        ads.clear();
    }

    private void cancelExpirationTimer() {
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    /**
     * Stores the trimmed ID. When an activity exists, it ensures a map entry and overwrites its
     * fields with the persisted values, and keys that are absent read as 0.
     */
    final void setLocationId(String id) {
        if (id == null) {
            Logger.error("locationId is null.");
            return;
        }
        this.locationId = id.trim();

        if (activity != null) {
            FrequencyCap fq = frequencyCaps.get(locationId);

            SharedPreferences prefs = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE);
            synchronized (lock) {
                if (fq == null) {
                    fq = new FrequencyCap();
                    frequencyCaps.put(locationId, fq);
                }
                if (prefs != null) {
                    int frequencyCapImpression = prefs.getInt(joinKey("jp.obnotia.vamp.frequencycap.impressions", locationId), 0);
                    int frequencyCapTimeLimit = prefs.getInt(joinKey("jp.obnotia.vamp.frequencycap.timelimit", locationId), 0);
                    int impression = prefs.getInt(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId), 0);
                    long frequencyCapStartTime = prefs.getLong(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId), 0L);

                    fq.setImpressionLimit(frequencyCapImpression);
                    fq.setTimeLimit(frequencyCapTimeLimit);
                    fq.setImpressions(impression);
                    fq.setStartTime(frequencyCapStartTime);

                    Logger.trace("VAMP Preference has been loaded. frequencyCapImpression:"
                            + fq.getImpressionLimit() + " frequencyCapTimeLimit:" + fq.getTimeLimit()
                            + " impression:" + fq.getImpressions() + " frequencyCapStartTime:"
                            + fq.getStartTime());
                }
            }
        }
    }

    final boolean isLoaded() {
        return (state == VAMPState.LOADED);
    }

    /**
     * A call during LOADING or SHOWING only logs. From LOADED the state falls back to IDLE, but
     * the old stock stays until a new server response replaces it.
     */
    final void load() {
        if (state == VAMPState.LOADING) {
            String message = "load() has already been called. The current vampState is LOADING.";
            Logger.info(message);
            return;
        }
        if (state == VAMPState.SHOWING) {
            String message = "load() has already been called. The current vampState is SHOWING.";
            Logger.info(message);
            return;
        }

        changeState(VAMPState.IDLE);

        if (!checkAvailability(activity, locationId)) {
            return;
        }

        // LOADING is set before the asynchronous chain starts, so repeated calls are ignored while
        // it runs.
        changeState(VAMPState.LOADING);

        final VAMPManager manager = this;
        // Consent is resolved first, and the advertising ID is loaded only inside its callback, so
        // consentRequired is already set by the time the URL is chosen.
        VAMPPrivacySettings.requestConsent(activity, required -> {
            synchronized (lock) {
                consentRequired = required;
            }
            AdvertisingIdLoader.load(activity, new AdvertisingIdLoader.AdvertisingIdListener() {
                @Override
                public void onLoaded(AdvertisingIdClient.Info info) {
                    Logger.debug("Start requestAd.");
                    boolean testMode = VAMP.isTestMode();

                    String orientation;
                    int heightDp;
                    int widthDp;
                    if (activity != null) {
                        Resources resources = activity.getResources();
                        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                        float widthPixels = displayMetrics.widthPixels;
                        float density = displayMetrics.density;
                        // The pixel size is converted to dp rounded half up: a width of 1080 px at
                        // density 2.625 is 411.43, plus 0.5 gives 411.93, truncated to 411.
                        heightDp = (int) (displayMetrics.heightPixels / density + 0.5F);
                        int configOrientation = resources.getConfiguration().orientation;
                        // Any other orientation is sent as an empty string.
                        orientation = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                                : configOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "";
                        widthDp = (int) (widthPixels / density + 0.5F);
                    } else {
                        orientation = "";
                        widthDp = 0;
                        heightDp = 0;
                    }

                    // DENIED reaches buildRequestUrl only when consent is required but the
                    // placement fails validation, because a valid placement with consent required
                    // takes the fixed URL instead.
                    VAMPPrivacySettings.ConsentStatus consentStatus = consentRequired ?
                            VAMPPrivacySettings.ConsentStatus.DENIED : VAMPPrivacySettings.ConsentStatus.UNKNOWN;

                    VAMPPrivacySettings.ChildDirected childDirected = VAMPPrivacySettings.getChildDirected();
                    // An explicit child-directed TRUE always stands; otherwise a known under-age
                    // setting overrides it, and an unknown one leaves the setting as it was.
                    if (childDirected != VAMPPrivacySettings.ChildDirected.TRUE) {
                        if (VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE) {
                            childDirected = VAMPPrivacySettings.ChildDirected.TRUE;
                        } else if (VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.FALSE) {
                            childDirected = VAMPPrivacySettings.ChildDirected.FALSE;
                        }
                    }

                    String url = null;
                    if (consentRequired && PlacementValidator.isValid(locationId, activity)) {
                        if (PlacementValidator.isValid(locationId, activity)) {
                            url = String.format("https://cdn.example/adid/%s.json", locationId);
                        }
                    } else {
                        // Any exception while building the URL ends the load with UNKNOWN, and no
                        // request is sent.
                        try {
                            url = MediationAdnw.buildRequestUrl(activity, locationId, null, null,
                                    testMode,
                                    consentStatus,
                                    childDirected,
                                    widthDp,
                                    heightDp,
                                    orientation);
                        } catch (Exception e) {
                            manager.onFail(null, VAMPError.UNKNOWN, new ErrorInfo());
                            return;
                        }
                    }

                    Logger.trace("requestAd() " + url);
                    HttpRequest request = new HttpRequest(url, new HttpRequest.ResponseListener() {
                        @Override
                        public void onSuccess(int responseCode, String response) {
                            Logger.debug("HTTP request succeeded.");
                            // Only 200 counts as success; any other code fails with SERVER_ERROR,
                            // even though the transport succeeded.
                            if (responseCode != 200) {
                                Logger.error("responseCode:" + responseCode);
                                manager.onFail(null, VAMPError.SERVER_ERROR,
                                        new ErrorInfo().withMessage("HTTP response code " + responseCode));
                                return;
                            }

                            MediationResponse mediationResponse = new MediationResponse(MediationAdnw.parseResponse(response));

                            // A non-mediation response and a no-ad response are checked before the
                            // old stock is touched, so both fail through onFail with the previous
                            // stock still in place until resetState clears it.
                            if (mediationResponse.isNotMediation()) {
                                String message = "Received response is not mediation. [PlacementId:" + locationId + "]";
                                Logger.error(message);
                                manager.onFail(null, VAMPError.SERVER_ERROR, new ErrorInfo().withMessage(message));
                                return;
                            }

                            if (mediationResponse.isNoAd()) {
                                Logger.debug("Received NoAd.");
                                manager.onFail(null, VAMPError.NO_ADNETWORK, new ErrorInfo());
                                return;
                            }

                            // 古い在庫を破棄
                            destroyAds();

                            ArrayList<MediationAdnw> adnws = mediationResponse.getAdnws();

                            // The waterfall restarts at the first entry of the new list.
                            adIndex = 0;

                            // The default of 15 seconds gives 15000 ms per network.
                            long mediationTimeoutMillis = 1000 * adTimeoutSeconds;

                            // イベント送信用リスト
                            ArrayList<String> adnwStocks = new ArrayList<>(adnws.size());
                            // ログ表示用リスト
                            ArrayList<String> adnwLabels = new ArrayList<>(adnws.size());
                            for (MediationAdnw adnw : adnws) {
                                RewardedAd ad = null;

                                // A network that cannot be built is skipped, so ads may be shorter
                                // than adnws; if none are built, loadAdAt(0) returns false and the
                                // load fails with NO_ADSTOCK.
                                try {
                                    ad = new RewardedAd.Builder(activity, adnw)
                                            .setEventListener(manager)
                                            .setTimeout(mediationTimeoutMillis)
                                            .build();
                                } catch (RewardedAd.BuildErrorException e) {
                                    Logger.error(e.getMessage());
                                    continue;
                                }

                                String networkName = ad.getAdnwName();
                                // Only ads that were built appear in the reported list, each
                                // written as a key joining the network name and its ID.
                                adnwStocks.add(MediationAdnw.joinKey(networkName, adnw.getAdnwId()));
                                adnwLabels.add("(" + networkName + " weight:" + adnw.getWeight() + " ready:" + ad.isReady() + ")");

                                ads.add(ad);
                            }

                            {
                                // Joins with commas and no trailing separator: ["a", "b"] becomes
                                // "a,b".
                                StringBuilder sb = new StringBuilder();
                                int count = adnwStocks.size();
                                for (int i = 0; i < count; ++i) {
                                    String item = adnwStocks.get(i);
                                    sb.append(item);
                                    if (i < (count - 1)) {
                                        sb.append(",");
                                    }
                                }

                                EventReport report = new EventReport();
                                report.setAdid(locationId);
                                report.setStatus(EventReport.AdStatus.Loading);
                                report.setListener("startMediation");
                                report.setEvent("AdRequest");
                                report.setAdnwList(sb.toString());
                                // The request event carries the sequence ID of the first built ad,
                                // when there is one.
                                if (ads.size() > 0) {
                                    RewardedAd rewardedAd = ads.get(0);
                                    if (rewardedAd != null) {
                                        report.setSeqid(rewardedAd.getSeqId());
                                    }
                                }
                                EventReporter.getInstance().report(activity, report);
                            }

                            {
                                StringBuilder sb = new StringBuilder();
                                int count = adnwLabels.size();
                                for (int i = 0; i < count; ++i) {
                                    String item = adnwLabels.get(i);
                                    sb.append(item);
                                    if (i < (count - 1)) {
                                        sb.append(",");
                                    }
                                }

                                Logger.debug(sb.toString());
                            }

                            // Starts the waterfall; false here means the list came out empty.
                            if (!loadAdAt(adIndex)) {
                                manager.onFail(null, VAMPError.NO_ADSTOCK,
                                        new ErrorInfo().withMessage("startMediation failed."));
                            }
                        }

                        @Override
                        public void onError(Exception exception, int responseCode, String errorResponse) {
                            Logger.warn("HTTP request failed.");
                            manager.onFail(null, VAMPError.SERVER_ERROR,
                                    new ErrorInfo().withMessage("HTTP request failed."));
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });

                    String[] parameters = {};
                    TaskExecutor.execute(request, parameters);
                }
            });
        });
    }

    /**
     * イベント送信 Showing
     *
     * @return false エラー時 true 成功時
     */
    final boolean show() {
        // Requires LOADED and a valid entry at adIndex; anything else is NOT_LOADED_AD.
        if (!isLoaded() || adIndex >= ads.size()) {
            onFail(null, VAMPError.NOT_LOADED_AD, new ErrorInfo());
            return false;
        }

        if (activity == null || activity.isFinishing()) {
            String message = "activity is null or finishing.";
            Logger.error(message);
            onFail(null, VAMPError.INVALID_PARAMETER,
                    new ErrorInfo().withMessage(message));
            reportError(VAMPError.INVALID_PARAMETER, message, "show");
            return false;
        }

        // With a cap set, a window that has run out is reset first, then all four values are
        // persisted, and only then is the cap checked. A capped show fails while still in LOADED,
        // and onFail then resets everything.
        FrequencyCap fc = frequencyCaps.get(locationId);
        if (fc != null && fc.isSet()) {
            synchronized (lock) {
                if (fc.getRemainingTime() <= 0) {
                    fc.setImpressions(0);
                    fc.setStartTime(0L);
                }
            }

            if (activity != null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE).edit();
                if (editor != null) {
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId), fc.getImpressions());
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.timelimit", locationId), fc.getTimeLimit());
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impressions", locationId), fc.getImpressionLimit());
                    editor.putLong(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId), fc.getStartTime());
                    editor.apply();
                }
            }

            if (fc.isCapped()) {
                Logger.debug("Frequency capped.");
                onFail(null, VAMPError.FREQUENCY_CAPPED, new ErrorInfo().withMessage("Frequency capped."));
                return false;
            }
        }

        // SHOWING is set before the network check, so a lost connection here goes through onFail
        // and resetState and discards the loaded ad.
        changeState(VAMPState.SHOWING);

        Logger.trace("VAMPManager#show " + activity.toString());

        if (!NetworkChecker.isConnected(activity)) {
            Logger.error("Need network connection.");
            onFail(
                    null,
                    VAMPError.NEED_CONNECTION,
                    new ErrorInfo().withMessage("Need network connection."));
            return false;
        }

        // The ad is shown on the main looper. The index is checked again because the stock can be
        // cleared before the runnable runs, and the expiry is cancelled so an ad on screen is not
        // expired.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adIndex >= ads.size()) {
                    return;
                }

                cancelExpirationTimer();
                ads.get(adIndex).show(activity);
            }
        });
        return true;
    }

    /**
     * The listener hears of the expiry only if the ad was still LOADED. The event uses the first
     * ad in the list rather than adIndex, and the reset then discards the stock.
     */
    final void onExpire() {
        if (listener != null) {
            boolean ret = state == VAMPState.LOADED;
            if (ret) {
                listener.onExpired(locationId);
            }
        }

        RewardedAd rewardedAd = null;
        if (ads.size() > 0) {
            rewardedAd = ads.get(0);
        }
        reportAdEvent(rewardedAd, "Expire", "onExpire");

        resetState();
    }

    @Override
    public void onClose(RewardedAd rewardedAd, boolean completed) {
        if (listener != null) {
            VAMPAd vampAd = toVampAd(rewardedAd);
            listener.onClosed(vampAd, completed);
        }

        reportAdEvent(rewardedAd, "Close", "onClose");

        resetState();
    }

    @Override
    public void onComplete(RewardedAd rewardedAd) {
        if (listener != null) {
            boolean acceptable = (state == VAMPState.SHOWING) || (state == VAMPState.IDLE);
            if (acceptable) {
                VAMPAd vampAd = toVampAd(rewardedAd);
                listener.onCompleted(vampAd);
            }
        }

        reportAdEvent(rewardedAd, "Complete", "onComplete");
    }

    @Override
    public void onFail(RewardedAd rewardedAd, VAMPError error, ErrorInfo errorInfo) {
        notifyFailed(toVampAd(rewardedAd), error, errorInfo);
    }

    @Override
    public void onLoadFailure(RewardedAd rewardedAd, VAMPError error, ErrorInfo errorInfo) {
        // Only the current entry moves the waterfall; loadAdAt takes up a later one's result.
        if (adIndex >= ads.size() || ads.get(adIndex) != rewardedAd) {
            return;
        }
        // The listener hears a per-network failure only while loading; the waterfall may still
        // carry on afterwards.
        if (isLoading(state) && listener != null) {
            VAMPAd vampAd = toVampAd(rewardedAd);
            listener.onLoadFailure(vampAd, error, errorInfo);
        }

        // A timeout searches forward for a loadable entry, skipping others: with entries A, B, C,
        // if A times out, B is not loadable and C is, adIndex becomes 2. If there is none, the
        // whole load fails as MEDIATION_TIMEOUT. This branch does not check state.
        if (error == VAMPError.MEDIATION_TIMEOUT) {
            // 有効な次の広告が居ないか、adIndex以降を検索
            int nextIndex = -1;
            for (int i = adIndex + 1, count = ads.size(); i < count; ++i) {
                if (ads.get(i).isLoadable()) {
                    nextIndex = i;
                    break;
                }
            }

            if (nextIndex != -1) { // 次の広告が存在する
                adIndex = nextIndex;
                loadAdAt(adIndex);
            } else { // 広告が無い場合は失敗コールバックを送る
                VAMPAd ad = new VAMPAd();
                ad.setPlacementId(locationId);
                ad.setSeqId(rewardedAd.getSeqId());

                notifyFailed(ad, VAMPError.MEDIATION_TIMEOUT, new ErrorInfo());
            }
        } else {
            // Other errors move the waterfall only while loading; a late failure after LOADED or
            // SHOWING is just logged.
            if (state != VAMPState.LOADING) {
                String message = "LoadFailed called. The current vampState is not LOADING.";
                Logger.debug(message);
                return;
            }

            // adIndexをひとつ増やして次の広告、もしくはコールバック
            if (!loadAdAt(++adIndex)) {
                // adStockを使い切ったとき用のエラー
                String message = "Failed to all adnetwork.";

                VAMPAd ad = new VAMPAd();
                ad.setPlacementId(locationId);
                ad.setSeqId(rewardedAd.getSeqId());

                notifyFailed(ad, VAMPError.NO_ADSTOCK, new ErrorInfo().withMessage(message));
            }
        }
    }

    /**
     * Not an override; loadAdAt calls it for each entry it starts. The listener hears of it only
     * in LOADING, while the event is always reported.
     */
    public void onLoadStart(RewardedAd rewardedAd) {
        if (listener != null) {
            boolean ret = state == VAMPState.LOADING;
            if (ret) {
                VAMPAd vampAd = toVampAd(rewardedAd);
                listener.onStartLoading(vampAd);
            }
        }

        reportAdEvent(rewardedAd, "LoadStart", "onLoadStart");
    }

    @Override
    public void onLoadSuccess(RewardedAd rewardedAd) {
        // Results from any entry other than the current one are ignored, so a late success from a
        // skipped network cannot replace the ad that will be shown.
        if (adIndex >= ads.size() || ads.get(adIndex) != rewardedAd) {
            return;
        }
        if (listener != null) {
            if (isLoading(state)) {
                VAMPAd vampAd = toVampAd(rewardedAd);
                listener.onLoadSuccess(vampAd);
            }
        }

        reportAdEvent(rewardedAd, "Receive", "onLoadSuccess");

        // Takes effect only from LOADING; any earlier timer is cancelled before a new expiry of
        // 3300000 ms is scheduled.
        changeState(VAMPState.LOADED);

        cancelExpirationTimer();
        expirationTimer = MediationAdnw.existingOrNewTimer(expirationTimer);
        expirationTask = new ExpirationTimerTask(this);
        // Loaded ads expire after 55 minutes
        expirationTimer.schedule(expirationTask, 3300000L);
    }

    @Override
    public void onShowStart(RewardedAd rewardedAd) {
        if (listener != null) {
            VAMPAd vampAd = toVampAd(rewardedAd);
            listener.onOpened(vampAd);
        }

        reportAdEvent(rewardedAd, "Open", "onShowStart");

        FrequencyCap frequencyCap = frequencyCaps.get(locationId);
        if (frequencyCap != null && frequencyCap.isSet()) {
            synchronized (lock) {
                int imp = frequencyCap.getImpressions() + 1;
                frequencyCap.setImpressions(imp);

                Logger.debug("FrequencyCap " + imp);

                if (imp == 1) { // タイマー開始
                    frequencyCap.setStartTime(System.currentTimeMillis());
                }
            }

            if (activity != null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences("jp.obnotia.vamp", Context.MODE_PRIVATE).edit();
                if (editor != null) {
                    editor.putInt(joinKey("jp.obnotia.vamp.frequencycap.impression", locationId), frequencyCap.getImpressions());
                    editor.putLong(joinKey("jp.obnotia.vamp.frequencycap.starttime", locationId), frequencyCap.getStartTime());
                    editor.apply();
                }
            }
        }
    }

    /**
     * The Timer thread only posts to a Handler created on the thread that built the task, so
     * onExpire runs on that thread's looper. The weak reference lets a manager that is no longer
     * used be collected while the task waits, and the task cancels itself after running.
     */
    private static class ExpirationTimerTask extends TimerTask {
        private Handler handler;
        private WeakReference<VAMPManager> managerRef;

        ExpirationTimerTask(VAMPManager manager) {
            handler = new Handler();
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            final ExpirationTimerTask task = this;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VAMPManager manager = managerRef.get();
                    if (manager != null) {
                        Logger.debug("Expired.");
                        manager.onExpire();
                    }
                    task.cancel();
                }
            });
        }
    }

    /**
     * Callbacks for the host: load progress, the ad opening, closing and completing, failures,
     * expiry and every accepted state change.
     */
    interface VAMPManagerListener {
        void onStartLoading(VAMPAd ad);

        void onLoadSuccess(VAMPAd ad);

        void onLoadFailure(VAMPAd ad, VAMPError error, ErrorInfo errorInfo);

        void onExpired(String placementId);

        void onOpened(VAMPAd ad);

        void onClosed(VAMPAd ad, boolean rewarded);

        void onCompleted(VAMPAd ad);

        void onFailed(VAMPAd ad, VAMPError error, ErrorInfo errorInfo);

        void onStateChanged(VAMPState oldState, VAMPState newState);
    }
}
