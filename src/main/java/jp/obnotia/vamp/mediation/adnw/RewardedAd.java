/*
 * Base class for one network's rewarded ad. Builder finds the network's adapter subclass by name
 * through reflection, hands it the activity, network record and listener, checks SDK and Android
 * support, starts the load and arms a main-thread timeout. Adapters report back through
 * notifyState, handleVideoStart and handleVideoComplete. notifyState hops onto the main thread,
 * where a LoadState machine lets only the first of loaded, load error or timeout reach the
 * listener. destroy cancels the timeout and lets the adapter release its ad.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.json.JSONObject;

import jp.obnotia.vamp.MediationAdnw;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.config.ErrorInfo;
import jp.obnotia.vamp.config.EventReport;
import jp.obnotia.vamp.config.EventReporter;
import jp.obnotia.vamp.config.Logger;

/**
 * One ad network's rewarded ad in the waterfall. Built by its Builder, it starts loading at once
 * and reports to its EventListener on the main thread; an adapter per network ("<name>Mediation")
 * does the network's part.
 */
public abstract class RewardedAd {
    /**
     * Codes an adapter puts into AdnwState; the clicked code 512 has no constant here, so
     * notifyState only logs it.
     */
    static final int STATE_CLOSED = 12;
    static final int STATE_SHOW_ERROR = 16;
    static final int STATE_STARTED = 64;
    static final int STATE_LOADED = 128;
    static final int STATE_LOAD_ERROR = 256;

    /**
     * LOADING is the only state that moves on, to LOADED, FAILED or TIMED_OUT; destroy forces
     * DESTROYED from any state.
     */
    private enum LoadState {
        LOADING,
        LOADED,
        FAILED,
        TIMED_OUT,
        DESTROYED
    }

    public interface EventListener {
        void onLoadSuccess(RewardedAd ad);

        void onLoadFailure(RewardedAd ad, VAMPError error, ErrorInfo errorInfo);

        void onShowStart(RewardedAd ad);

        void onComplete(RewardedAd ad);

        void onClose(RewardedAd ad, boolean completed);

        void onFail(RewardedAd ad, VAMPError error, ErrorInfo errorInfo);
    }

    public static class BuildErrorException extends Exception {
        BuildErrorException(String message) {
            super(message);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MediationAdnw adnw;
        private EventListener listener;
        /**
         * Left unset it is 0, so the timeout is posted with no delay and fires on the next
         * main-loop turn unless the load has already resolved.
         */
        private long timeoutMillis;

        public Builder(Activity activity, MediationAdnw adnw) {
            this.activity = activity;
            this.adnw = adnw;
        }

        public Builder setEventListener(EventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Makes the network's adapter and starts its load.
         */
        public RewardedAd build() throws BuildErrorException {
            RewardedAd ad;
            try {
                // The adapter class is found by name: a network named "Foo" loads
                // jp.obnotia.vamp.mediation.adnw.FooMediation through its no-argument constructor.
                ad = (RewardedAd) Class.forName(RewardedAd.class.getPackage().getName() + "." + adnw.getName() + "Mediation")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new BuildErrorException("Unknown ad network " + adnw.getName() + ".");
            }
            // These fields are set before init so that init, the support checks and loadAd can
            // already use the activity, network record and listener.
            ad.activity = activity;
            ad.adnw = adnw;
            ad.listener = listener;
            ad.init(adnw.getKey(), adnw.getParams());
            if (!ad.isSdkAvailable()) {
                throw new BuildErrorException(ad.getMediationName() + " SDK is not available.");
            }
            if (!ad.isAndroidSupported()) {
                throw new BuildErrorException(ad.getMediationName() + " does not support this Android version.");
            }
            try {
                ad.loadAd();
            } catch (Exception e) {
                throw new BuildErrorException(ad.getMediationName() + " load failed: " + e);
            }
            // Armed only after loadAd returns; if the result was already delivered on the main
            // thread, loadState is no longer LOADING and the runnable does nothing when it fires.
            ad.mainHandler.postDelayed(ad.timeout, timeoutMillis);
            return ad;
        }
    }

    Activity activity;
    boolean initialVideoStart = true;
    boolean initialVideoComplete = true;
    private MediationAdnw adnw;
    private EventListener listener;
    private LoadState loadState = LoadState.LOADING;
    /**
     * Read by reportError to tag a report as Showing or Loading.
     */
    private boolean showing;
    /**
     * Reset at each video start, set once at completion, and passed to onClose.
     */
    private boolean completed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * notifyState and this runnable both run on the main looper, so they never interleave; the
     * LOADING check lets only the first of success, error or timeout call the listener.
     */
    private final Runnable timeout = () -> {
        if (loadState == LoadState.LOADING) {
            loadState = LoadState.TIMED_OUT;
            listener.onLoadFailure(this, VAMPError.MEDIATION_TIMEOUT, new ErrorInfo());
        }
    };

    abstract void init(String key, JSONObject params);

    abstract boolean isSdkAvailable();

    abstract boolean isAndroidSupported();

    /**
     * Issues the load; the result comes through notifyState.
     */
    abstract boolean loadAd() throws Exception;

    abstract boolean isAdLoaded() throws CallBeforeAllocException;

    abstract void show() throws Exception;

    abstract void release();

    public abstract String getMediationName();

    public String getSdkVersion() {
        return "Unknown";
    }

    public String getAdnwName() {
        return getMediationName();
    }

    public String getAdnwSdkVersion() {
        return getSdkVersion();
    }

    public String getSeqId() {
        return adnw.getSeqId();
    }

    public boolean isReady() {
        try {
            // The && keeps isAdLoaded from being asked before LOADED; an adapter that throws
            // CallBeforeAllocException counts as not ready.
            return loadState == LoadState.LOADED && isAdLoaded();
        } catch (CallBeforeAllocException e) {
            return false;
        }
    }

    public boolean isLoading() {
        return loadState == LoadState.LOADING;
    }

    public boolean isLoadable() {
        // False once the load has failed, timed out or the ad was destroyed.
        return loadState == LoadState.LOADING || loadState == LoadState.LOADED;
    }

    boolean isShowing() {
        return showing;
    }

    /**
     * Shows the loaded ad; a failure goes to the listener's onFail.
     */
    public boolean show(Activity activity) {
        // Stored before the ready check, so the adapter's show() and any later reportError use the
        // activity passed here.
        this.activity = activity;
        if (!isReady()) {
            listener.onFail(this, VAMPError.NOT_LOADED_AD, new ErrorInfo());
            return false;
        }
        // Set before show() so an error reported while it runs is tagged Showing; a throw resets
        // it before onFail.
        showing = true;
        try {
            show();
            return true;
        } catch (Exception e) {
            showing = false;
            // String.valueOf turns a null exception message into the text "null".
            listener.onFail(this, VAMPError.ADNETWORK_ERROR, new ErrorInfo().withMessage(String.valueOf(e.getMessage())));
            return false;
        }
    }

    /**
     * Stops waiting and drops the network's ad; later load results are ignored, a late completion
     * still counts.
     */
    public void destroy() {
        // Removing the pending timeout keeps it from reporting a load failure after destroy.
        mainHandler.removeCallbacks(timeout);
        loadState = LoadState.DESTROYED;
        release();
    }

    String formatLog(String message, Object[] args) {
        // For example, message "state 128 from Foo" with null args gives "[Foo] state 128 from
        // Foo"; args {1, "a"} would append " [1, a]".
        return "[" + getMediationName() + "] " + message + (args == null ? "" : " " + Arrays.toString(args));
    }

    /**
     * A proxy of the listener interface whose calls go to handler; it answers equals, hashCode and
     * toString itself.
     */
    static Object createProxy(Class<?> listenerInterface, InvocationHandler handler) {
        // The proxy answers Object's equals, hashCode and toString by identity, so the handler
        // only sees the interface's own methods.
        return Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[] {listenerInterface},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            // equals is true only for the very same proxy instance.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return listenerInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                        default:
                            return handler.invoke(proxy, method, args);
                    }
                });
    }

    /**
     * Takes the network's state change on to the listener, on the main thread.
     */
    void notifyState(AdnwState state) {
        // A call from another thread re-posts itself to the main looper and returns, so every
        // listener call below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> notifyState(state));
            return;
        }
        Logger.debug(formatLog("state " + state.getState() + " from " + state.getName(), null));
        switch (state.getState()) {
            case STATE_LOADED:
                // A load result after timeout, failure or destroy finds loadState not LOADING and
                // is dropped.
                if (loadState == LoadState.LOADING) {
                    mainHandler.removeCallbacks(timeout);
                    loadState = LoadState.LOADED;
                    listener.onLoadSuccess(this);
                }
                break;
            case STATE_LOAD_ERROR:
                if (loadState == LoadState.LOADING) {
                    mainHandler.removeCallbacks(timeout);
                    loadState = LoadState.FAILED;
                    listener.onLoadFailure(this, state.getError(), state.getErrorInfo());
                }
                break;
            case STATE_STARTED:
                showing = true;
                listener.onShowStart(this);
                break;
            case STATE_SHOW_ERROR:
                showing = false;
                listener.onFail(this, state.getError(), state.getErrorInfo());
                break;
            case STATE_CLOSED:
                showing = false;
                // completed tells whether the video reached its end since the last start; a close
                // before that gives false.
                listener.onClose(this, completed);
                break;
            default:
                break;
        }
    }

    /**
     * Sends an ad network's error as an event report.
     */
    void reportError(String listenerMethod, VAMPError error, String adnwErrorCode, String message) {
        EventReport report = new EventReport();
        report.setAdid(adnw.getPlacementId());
        // The status follows the showing flag at the moment of the report.
        report.setStatus(isShowing() ? EventReport.AdStatus.Showing : EventReport.AdStatus.Loading);
        report.setListener(listenerMethod);
        report.setAdnwName(getAdnwName());
        report.setAdnwSdkVersion(getAdnwSdkVersion());
        report.setSeqid(getSeqId());
        report.setError(error.name());
        report.setAdnwErrorCode(adnwErrorCode);
        report.setErrorMsg(message);
        EventReporter.getInstance().report(activity, report);
    }

    void handleVideoStart() {
        showing = true;
        // Clearing completed here means each play must reach its end again before onComplete
        // fires.
        completed = false;
    }

    /**
     * The video played to its end: the reward is earned, once.
     */
    void handleVideoComplete() {
        // The guard turns repeated completion notices from an adapter into a single onComplete per
        // play.
        if (!completed) {
            completed = true;
            listener.onComplete(this);
        }
    }
}
