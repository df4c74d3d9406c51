/*
 * Adapts a rewarded-video ad SDK, which it reaches only through reflection, to the RewardedAd
 * mediation base class. init stores the trimmed app and slot ids. isSdkAvailable checks that the
 * SDK classes exist. loadAd initializes the SDK once per process, using a config built from test
 * mode and the privacy settings, then creates a reward object, attaches a proxy listener and
 * starts an asynchronous load. isAdLoaded and show query and drive that stored reward object, and
 * release drops it. SDK callbacks reach FiveListenerHandler through the proxy; it ignores ads
 * whose slot id differs from mSlotId and forwards the rest as states through notifyState.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.config.ErrorInfo;

import org.json.JSONObject;

public class FIVEMediation extends RewardedAd {

    /**
     * SDK application key used to build the config, trimmed in init, or null if init got null.
     */
    private String appId;
    /**
     * Slot id set in init; each callback compares it with the ad's own slot id to decide whether
     * the event belongs to this instance.
     */
    private String mSlotId;
    /**
     * SDK reward-video object created by the most recent loadAd, or null before the first load and
     * after release; held as Object because its type is only known through reflection.
     */
    private Object mRewardedVideo;

    /**
     * Returns the reward object's getState() result as a string, or "ERROR" if any reflective step
     * fails, so callers always get a non-null string.
     */
    private static String getAdState(Object fiveVideoReward) {
        String state = "ERROR";
        try {
            Class fiveAdVideoReward = Class.forName("com.elvovia.ad.FiveAdVideoReward");
            Method getState = fiveAdVideoReward.getMethod("getState");
            Object status = getState.invoke(fiveVideoReward);
            // A null state throws NullPointerException here, which the catch below absorbs, so the
            // method returns "ERROR".
            state = status.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Builds a JSON snapshot of an ad's slot id, creative type, sound flag, tag and state, used
     * for debug logs and error messages. Returns null if any getter fails, so callers must check
     * for null.
     */
    private static JSONObject buildAdInfo(Object fiveInterface) {
        JSONObject obj = null;
        try {
            Class fiveAdInterface = Class.forName("com.elvovia.ad.FiveAdInterface");
            String slotId = (String) fiveAdInterface.getMethod("getSlotId").invoke(fiveInterface);
            Object creativeType = fiveAdInterface.getMethod("getCreativeType").invoke(fiveInterface);
            // Unboxing the Boolean result throws if the getter returns null, and the method then
            // returns null.
            boolean isSoundEnabled = (boolean) fiveAdInterface.getMethod("isSoundEnabled").invoke(fiveInterface);
            String fiveAdTag = (String) fiveAdInterface.getMethod("getFiveAdTag").invoke(fiveInterface);
            Object state = fiveAdInterface.getMethod("getState").invoke(fiveInterface);

            obj = new JSONObject();
            // Null values become empty strings so every key is present in the JSON.
            obj.put("slotId", slotId != null ? slotId : "");
            obj.put("creativeType", creativeType != null ? creativeType : "");
            obj.put("isSoundEnabled", isSoundEnabled);
            obj.put("fiveAdTag", fiveAdTag != null ? fiveAdTag : "");
            obj.put("state", state != null ? state : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Called before loadAd; params must not be null, since optString is called on it directly.
     */
    @Override
    final void init(String key, JSONObject params) {
        appId = key != null ? key.trim() : key;

        // optString gives a default string when the key is absent, so the trim below normally
        // runs.
        mSlotId = params.optString("slotId");
        if(mSlotId != null) {
            mSlotId = mSlotId.trim();
        }

        // Logs the ids read, so a wrong key or slot shows up in debug output before any load.
        Logger.debug("LINEAds SDK ver." + getSdkVersion() + " appId:" + appId + " slotId:" + mSlotId);
    }

    /**
     * Returns false as soon as any of the nine SDK classes the adapter reflects on cannot be
     * found, so the SDK counts as available only when all of them are present.
     */
    @Override
    final boolean isSdkAvailable() {
        try {
            Class.forName("com.elvovia.ad.FiveAdConfig");
            Class.forName("com.elvovia.ad.FiveAdFormat");
            Class.forName("com.elvovia.ad.FiveAd");
            Class.forName("com.elvovia.ad.FiveAdVideoReward");
            Class.forName("com.elvovia.ad.FiveAdListener");
            Class.forName("com.elvovia.ad.FiveAdInterface");
            Class.forName("com.elvovia.ad.NeedChildDirectedTreatment");
            Class.forName("com.elvovia.ad.NeedGdprNonPersonalizedAdsTreatment");
            Class.forName("com.elvovia.ad.FiveAdAgeRating");
        } catch(ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Requires API level 21 (Lollipop) or higher.
     */
    @Override
    final boolean isAndroidSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Reflection failures are not caught here but thrown to the caller. A true result means only
     * that the load request was started; the outcome arrives later through the listener callbacks.
     */
    @Override
    final boolean loadAd() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class<?> fiveAd = Class.forName("com.elvovia.ad.FiveAd");
        Class<?> fiveAdVideoReward = Class.forName("com.elvovia.ad.FiveAdVideoReward");
        Class<?> fiveAdListener = Class.forName("com.elvovia.ad.FiveAdListener");

        // The SDK is initialized at most once per process; after that, only a new reward object is
        // created, so config values such as privacy settings changed later do not reach an SDK
        // that is already initialized.
        if (!(boolean) fiveAd.getMethod("isInitialized").invoke(null)) {
            Object fiveAdConfig;
            // rewardを含むか
            // 年齢制限
            // GDPR
            // COPPA
            Class<?> fiveAdConfigClass = Class.forName("com.elvovia.ad.FiveAdConfig");
            {
                // Creates the config from appId and sets the ad formats and the test flag before
                // the optional privacy fields are set.
                Class<?> fiveAdFormatClass = Class.forName("com.elvovia.ad.FiveAdFormat");

                Constructor<?> config = fiveAdConfigClass.getConstructor(String.class);
                fiveAdConfig = config.newInstance(appId);

                Field formats = fiveAdConfigClass.getField("formats");
                // Enum constants are matched by their upper-cased toString, so only VIDEO_REWARD
                // is enabled. If no constant matches, the formats field keeps the value the
                // constructor gave it.
                for (Object object : fiveAdFormatClass.getEnumConstants()) {
                    String enumName = object.toString().toUpperCase();
                    if (enumName.equals("VIDEO_REWARD")) {
                        formats.set(fiveAdConfig, EnumSet.of((Enum) object));
                        Logger.debug(formatLog("FiveAdFormat:" + object.toString(), null));
                        break;
                    }
                }

                Field isTest = fiveAdConfigClass.getField("isTest");
                // Copies the SDK-wide test mode and reads it back for the log, which confirms the
                // field accepted the value.
                isTest.setBoolean(fiveAdConfig, VAMP.isTestMode());
                Logger.debug(formatLog("FiveAdConfig isTest:" + isTest.getBoolean(fiveAdConfig), null));
            }

            // An UNKNOWN age setting leaves the SDK's default age rating untouched. TRUE maps to
            // AGE_ALL and any other known value maps to AGE_18_AND_OVER.
            if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
                Class<?> fiveAdAgeRating = Class.forName("com.elvovia.ad.FiveAdAgeRating");
                Field ageRatingField = fiveAdConfigClass.getField("fiveAdAgeRating");
                String matchName;
                if (VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE) {
                    matchName = "AGE_ALL";
                } else {
                    matchName = "AGE_18_AND_OVER";
                }

                for (Object ageRating : fiveAdAgeRating.getEnumConstants()) {
                    String enumName = ageRating.toString().toUpperCase();
                    if (enumName.equals(matchName)) {
                        ageRatingField.set(fiveAdConfig, ageRating);
                        // Reads back through the getter only to log the value actually stored.
                        Object result = fiveAdConfigClass.getMethod("getFiveAdAgeRating").invoke(fiveAdConfig);
                        Logger.debug(formatLog("fiveAdAgeRating = " + (result != null ? result.toString() : ""), null));
                        break;
                    }
                }
            }

            // An UNKNOWN consent status leaves the GDPR field at its default. ACCEPTED sets the
            // non-personalized treatment to FALSE, and every other known status sets it to TRUE.
            if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {
                Class<?> needGdprNonPersonalizedAdsTreatmentClass = Class.forName("com.elvovia.ad.NeedGdprNonPersonalizedAdsTreatment");
                Field needGdprField = fiveAdConfigClass.getField("needGdprNonPersonalizedAdsTreatment");

                String matchName;
                if (VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED) {
                    matchName = "FALSE";
                } else {
                    matchName = "TRUE";
                }

                for (Object gdprEnumItem : needGdprNonPersonalizedAdsTreatmentClass.getEnumConstants()) {
                    String enumName = gdprEnumItem.toString().toUpperCase();
                    if (enumName.equals(matchName)) {
                        needGdprField.set(fiveAdConfig, gdprEnumItem);
                        Object result = fiveAdConfigClass.getMethod("getNeedGdprNonPersonalizedAdsTreatment").invoke(fiveAdConfig);
                        Logger.debug(formatLog("needGdprNonPersonalizedAdsTreatment = " + (result != null ? result.toString() : ""), null));
                        break;
                    }
                }
            }

            // Sets child-directed treatment only when the setting is known: TRUE maps to TRUE and
            // anything else to FALSE.
            if (VAMPPrivacySettings.getChildDirected() != VAMPPrivacySettings.ChildDirected.UNKNOWN) {
                Class<?> needChildDirectedTreatmentClass = Class.forName("com.elvovia.ad.NeedChildDirectedTreatment");
                Field needChildDirectedField = fiveAdConfigClass.getField("needChildDirectedTreatment");

                String matchName;
                if (VAMPPrivacySettings.getChildDirected() == VAMPPrivacySettings.ChildDirected.TRUE) {
                    matchName = "TRUE";
                } else {
                    matchName = "FALSE";
                }

                for (Object childDirectedEnumItem : needChildDirectedTreatmentClass.getEnumConstants()) {
                    String enumName = childDirectedEnumItem.toString().toUpperCase();
                    if (enumName.equals(matchName)) {
                        needChildDirectedField.set(fiveAdConfig, childDirectedEnumItem);
                        Object result = fiveAdConfigClass.getMethod("getNeedChildDirectedTreatment").invoke(fiveAdConfig);
                        Logger.debug(formatLog("needChildDirectedTreatment = " + (result != null ? result.toString() : ""), null));
                        break;
                    }
                }
            }

            // The inherited activity is passed as the Context; initialize is static, so the
            // receiver is null.
            Method initialize = fiveAd.getMethod("initialize", Context.class, fiveAdConfigClass);
            initialize.invoke(null, activity, fiveAdConfig);
        }

        // Each load builds a fresh reward object for mSlotId, replacing any earlier one, so later
        // state checks and show act on the newest request.
        Constructor<?> fiveVideoCtr = fiveAdVideoReward.getConstructor(Activity.class, String.class);
        mRewardedVideo = fiveVideoCtr.newInstance(activity, mSlotId);

        final InvocationHandler fiveListenerHandler = new FiveListenerHandler();
        // Wraps the handler in a dynamic proxy that implements the SDK listener interface, since
        // the interface cannot be named at compile time.
        Object proxy = RewardedAd.createProxy(fiveAdListener, fiveListenerHandler);

        // The listener is attached before loadAdAsync, so a load result that arrives right away
        // still reaches the handler.
        Method setListener = fiveAdVideoReward.getMethod("setListener", fiveAdListener);
        setListener.invoke(mRewardedVideo, proxy);

        Method loadAdAsync = fiveAdVideoReward.getMethod("loadAdAsync");
        loadAdAsync.invoke(mRewardedVideo);

        return true;
    }

    /**
     * Throws CallBeforeAllocException if no load has run or release has cleared the object.
     * Otherwise it is true only when the SDK reports the state LOADED; a reflective failure yields
     * "ERROR" and so false.
     */
    @Override
    final boolean isAdLoaded() throws CallBeforeAllocException {

        if (mRewardedVideo == null) {
            throw new CallBeforeAllocException();
        }

        return getAdState(mRewardedVideo).equals("LOADED");
    }

    @Override
    final void show() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, CallBeforeAllocException {
        // isAdLoaded also throws when the object is null, so show fails with an exception both
        // before allocation and when the ad is not ready.
        if(!isAdLoaded()){
            throw new CallBeforeAllocException("onShow error. Check if rewardedVideoAd has been loaded successfully.");
        }

        final Class<?> fiveVideoReward = Class.forName("com.elvovia.ad.FiveAdVideoReward");
        Method show = fiveVideoReward.getMethod("show");
        show.invoke(mRewardedVideo);
    }

    /**
     * Only drops the reference; the SDK object and its proxy listener are not detached here, and
     * later isAdLoaded or show calls throw CallBeforeAllocException.
     */
    @Override
    final void release() {
        mRewardedVideo = null;
    }

    @Override
    public final String getMediationName() {
        return "LINEAds";
    }

    @Override
    public final String getSdkVersion() {
        return "Unknown";
    }

    /**
     * Receives every SDK listener call through the proxy, routes it by method name, and returns
     * null for all of them. Exceptions are caught and printed, so a failing callback never
     * propagates back into the SDK.
     */
    private class FiveListenerHandler implements InvocationHandler {

        /**
         * Keeps the enclosing adapter as a RewardedAd so that log formatting goes through the base
         * class.
         */
        private RewardedAd mediation = FIVEMediation.this;

        @Override
        public Object invoke(final Object proxy, Method method, final Object[] args) {
            final String methodName = method.getName();

            // Every callback is logged with its arguments before dispatch, including the ignored
            // ones and names not listed below.
            Logger.debug(mediation.formatLog(String.format("%s called.", methodName), args));

            try {
                switch (methodName) {
                    case "onFiveAdLoad":
                        return onFiveAdLoad(methodName, args);

                    case "onFiveAdError":
                        return onFiveAdError(methodName, args);

                    case "onFiveAdStart":
                        return onFiveAdStart(methodName, args);

                    case "onFiveAdClose":
                        return onFiveAdClose(methodName, args);

                    case "onFiveAdViewThrough":
                        return onFiveAdViewThrough(methodName, args);

                    case "onFiveAdImpressionImage":
                        return null;

                    case "onFiveAdClick":
                        return onFiveAdClick(methodName, args);

                    case "onFiveAdPause":
                        return null;

                    case "onFiveAdResume":
                        return null;

                    case "onFiveAdReplay":
                        return null;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Expects the loaded ad as args[0]. When its slot id matches mSlotId, reports
         * STATE_LOADED; loads for other slots are ignored.
         */
        private Object onFiveAdLoad(final String methodName, final Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                // With no arguments the slot cannot be checked, so it only warns.
                if (args.length > 0) {
                    Object ad = args[0];
                    String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                    // The full ad snapshot is built only in debug mode; a failure there is printed
                    // and does not stop the state notification.
                    if (VAMP.isDebugMode()) {
                        try {
                            JSONObject obj = buildAdInfo(ad);
                            if (obj != null) {
                                Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mSlotId != null && mSlotId.equals(slotId)) {
                        notifyState(new AdnwState(STATE_LOADED, getMediationName()));
                    }

                } else {
                    Logger.warn(mediation.formatLog("invalid arguments", null));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Expects the ad in args[0] and an error code in args[1]; fewer arguments only produce a
         * warning. A matching slot always results in one notifyState call, and reportError is
         * added only for the NO_FILL case.
         */
        private Object onFiveAdError(final String methodName, final Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                if (args.length < 2) {
                    Logger.warn(mediation.formatLog("Invalid arguments", null));
                    return null;
                }

                Object ad = args[0];
                String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                if (VAMP.isDebugMode()) {
                    try {
                        JSONObject obj = buildAdInfo(ad);
                        if (obj != null) {
                            Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (mSlotId != null && mSlotId.equals(slotId)) {
                    final Object errorCode = args[1];
                    Logger.debug(mediation.formatLog("Five error code:" + errorCode, null));

                    // The snapshot is rebuilt here even outside debug mode, because it goes into
                    // the error message and the ErrorInfo.
                    JSONObject obj = buildAdInfo(ad);

                    String adInfo = obj != null ? obj.toString() : "";
                    // Appends both inherited once-flags, so the report shows whether start or
                    // close had already been consumed when the error occurred.
                    String errorMessage = adInfo + " initialiVideoStart:" + initialVideoStart;
                    errorMessage += " initialiVideoComplete:" + initialVideoComplete;

                    // 表示中なら16、そうでなければ256
                    int state = isShowing() ? STATE_SHOW_ERROR : STATE_LOAD_ERROR;
                    VAMPError error = VAMPError.ADNETWORK_ERROR;
                    // Only an error code equal to the string NO_FILL is reported and reclassified
                    // as NO_ADSTOCK; any other code stays ADNETWORK_ERROR and goes only through
                    // notifyState.
                    if ("NO_FILL".equals(errorCode)) {
                        error = VAMPError.NO_ADSTOCK;
                        reportError(methodName, error, errorCode != null ? errorCode.toString() : "", "FiveAdInterface:" + errorMessage);
                    }

                    notifyState(new AdnwState(state, getMediationName(), error, new ErrorInfo().withMessage(adInfo)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Handles the start of playback for the matching slot. The inherited initialVideoStart
         * flag acts as a one-shot guard: the first call clears it, calls handleVideoStart and
         * reports STATE_STARTED, and any later call reports an error and returns without
         * notifying.
         */
        private Object onFiveAdStart(final String methodName, final Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                if (args.length > 0) {
                    Object ad = args[0];
                    String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                    if (VAMP.isDebugMode()) {
                        try {
                            JSONObject obj = buildAdInfo(ad);
                            if (obj != null) {
                                Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mSlotId != null && mSlotId.equals(slotId)) {
                        if (!initialVideoStart) {
                            reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                            Logger.debug(mediation.formatLog("onFiveAdStart has already been called.", null));
                            return null;
                        }
                        initialVideoStart = false;

                        handleVideoStart();

                        notifyState(new AdnwState(STATE_STARTED, getMediationName()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reports STATE_CLOSED once per matching slot, using the inherited initialVideoComplete
         * flag as a one-shot guard in the same way as onFiveAdStart; a repeated close is reported
         * as an ADNETWORK_ERROR instead.
         */
        private Object onFiveAdClose(final String methodName, final Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                if (args.length > 0) {
                    Object ad = args[0];
                    String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                    if (VAMP.isDebugMode()) {
                        try {
                            JSONObject obj = buildAdInfo(ad);
                            if (obj != null) {
                                Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mSlotId != null && mSlotId.equals(slotId)) {
                        if (!initialVideoComplete) {
                            reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                            Logger.debug(mediation.formatLog("onFiveAdClose has already been called.", null));

                            return null;
                        }
                        initialVideoComplete = false;

                        notifyState(new AdnwState(STATE_CLOSED, getMediationName()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Forwards full view-through for the matching slot to the inherited handleVideoComplete.
         * Unlike start and close, there is no once-only guard here.
         */
        private Object onFiveAdViewThrough(final String methodName, final Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                if (args.length > 0) {
                    Object ad = args[0];
                    String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                    if (VAMP.isDebugMode()) {
                        try {
                            JSONObject obj = buildAdInfo(ad);
                            if (obj != null) {
                                Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mSlotId != null && mSlotId.equals(slotId)) {
                        handleVideoComplete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * For the matching slot, notifies state code 512 with no error attached; clicks on other
         * slots are ignored.
         */
        private Object onFiveAdClick(String methodName, Object[] args) {

            try {
                Class<?> fiveInterface = Class.forName("com.elvovia.ad.FiveAdInterface");

                if (args.length > 0) {
                    Object ad = args[0];
                    String slotId = (String) fiveInterface.getMethod("getSlotId").invoke(ad);

                    if (VAMP.isDebugMode()) {
                        try {
                            JSONObject obj = buildAdInfo(ad);
                            if (obj != null) {
                                Logger.debug(mediation.formatLog("FiveInterface:" + obj.toString(4), null));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mSlotId != null && mSlotId.equals(slotId)) {
                        notifyState(new AdnwState(512, getMediationName()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
