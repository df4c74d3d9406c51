/*
 * Public entry point for the app. Each instance owns a VAMPManager built on the activity and
 * forwards the manager's callbacks to whatever listener is set when each callback comes; load,
 * show and isReady go straight to that manager. The static members hold test and debug mode for
 * the whole process and pass frequency-cap, timeout and reward-key settings on to VAMPManager and
 * EventReport, so those apply across instances.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.Context;

import jp.obnotia.vamp.config.ErrorInfo;
import jp.obnotia.vamp.config.EventReport;

/**
 * Rewarded video through the mediation waterfall: create it with the host activity, set the
 * placement and a listener, then load() and show() on the main thread.
 */
public final class VAMP {
    static final String SDK_VERSION = "1.0.0";
    static final int SUPPORTED_OS_VERSION = 21;

    /**
     * Volatile so that a value set on one thread is seen on another; both switches are shared by
     * all instances.
     */
    private static volatile boolean testMode;
    private static volatile boolean debugMode;

    /**
     * The app's listener; every call comes on the main thread.
     */
    public interface VAMPListener {
        void onStartLoading(VAMPAd ad);

        void onLoadSuccess(VAMPAd ad);

        void onLoadFailure(VAMPAd ad, VAMPError error, ErrorInfo errorInfo);

        void onFailed(VAMPAd ad, VAMPError error, ErrorInfo errorInfo);

        void onExpired(String placementId);

        void onOpened(VAMPAd ad);

        void onCompleted(VAMPAd ad);

        void onClosed(VAMPAd ad, boolean rewarded);
    }

    /**
     * Package-visible so that other code in the package can reach the manager behind this
     * instance.
     */
    final VAMPManager manager;
    private VAMPListener listener;

    public VAMP(Activity activity) {
        // The forwarder reads the listener field at each call, so setListener may come before or
        // after load. Events that arrive while it is null are dropped.
        manager = new VAMPManager(activity, new VAMPManager.VAMPManagerListener() {
            @Override
            public void onStartLoading(VAMPAd ad) {
                if (listener != null) {
                    listener.onStartLoading(ad);
                }
            }

            @Override
            public void onLoadSuccess(VAMPAd ad) {
                if (listener != null) {
                    listener.onLoadSuccess(ad);
                }
            }

            @Override
            public void onLoadFailure(VAMPAd ad, VAMPError error, ErrorInfo info) {
                if (listener != null) {
                    listener.onLoadFailure(ad, error, info);
                }
            }

            @Override
            public void onExpired(String placementId) {
                if (listener != null) {
                    listener.onExpired(placementId);
                }
            }

            @Override
            public void onOpened(VAMPAd ad) {
                if (listener != null) {
                    listener.onOpened(ad);
                }
            }

            @Override
            public void onClosed(VAMPAd ad, boolean rewarded) {
                if (listener != null) {
                    listener.onClosed(ad, rewarded);
                }
            }

            @Override
            public void onCompleted(VAMPAd ad) {
                if (listener != null) {
                    listener.onCompleted(ad);
                }
            }

            @Override
            public void onFailed(VAMPAd ad, VAMPError error, ErrorInfo info) {
                if (listener != null) {
                    listener.onFailed(ad, error, info);
                }
            }

            // State changes are not passed on to the app.
            @Override
            public void onStateChanged(VAMPManager.VAMPState oldState, VAMPManager.VAMPState newState) {
            }
        });
    }

    public void setPlacementId(String placementId) {
        // The manager calls the placement id its location id.
        manager.setLocationId(placementId);
    }

    public void setListener(VAMPListener listener) {
        this.listener = listener;
    }

    public void load() {
        manager.load();
    }

    /**
     * Returns the manager's answer unchanged.
     */
    public boolean show() {
        return manager.show();
    }

    public boolean isReady() {
        // Ready means the manager reports a loaded ad.
        return manager.isLoaded();
    }

    public static int SupportedOSVersion() {
        return SUPPORTED_OS_VERSION;
    }

    public static String SDKVersion() {
        return SDK_VERSION;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Caps the placement at impressions shows per minutes; set it after the placement id.
     */
    public static void setFrequencyCap(String placementId, int impressions, int minutes) {
        // Static and keyed by placement id, so the cap holds for every instance that uses that
        // placement.
        VAMPManager.setFrequencyCap(placementId, impressions, minutes);
    }

    public static void clearFrequencyCap(Context context, String placementId) {
        VAMPManager.clearFrequencyCap(context, placementId);
    }

    public static void clearAllFrequencyCaps(Context context) {
        VAMPManager.clearAllFrequencyCaps(context);
    }

    public static void resetFrequencyCap(String placementId) {
        VAMPManager.resetFrequencyCap(placementId);
    }

    public static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        return VAMPManager.getFrequencyCappedStatus(placementId);
    }

    /**
     * Seconds each ad network may take to load, 5 to 60.
     */
    public static void setMediationTimeout(int seconds) {
        // Passed on unchanged; this method does no range check of its own.
        VAMPManager.setAdTimeoutSeconds(seconds);
    }

    public static void setRewardKey(String rewardKey) {
        // Stored through EventReport rather than through the manager.
        EventReport.setRewardKey(rewardKey);
    }
}
