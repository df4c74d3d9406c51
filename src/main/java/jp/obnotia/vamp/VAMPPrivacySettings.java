package jp.obnotia.vamp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's privacy choices, which go with every ad request and to the ad networks.
 */
public final class VAMPPrivacySettings {
    public enum ConsentStatus {
        UNKNOWN,
        ACCEPTED,
        DENIED
    }

    public enum ChildDirected {
        UNKNOWN,
        TRUE,
        FALSE
    }

    public enum UnderAgeOfConsent {
        UNKNOWN,
        TRUE,
        FALSE
    }

    public interface ConsentCallback {
        void onResult(boolean required);
    }

    /**
     * Process-wide and UNKNOWN until the app sets them; volatile so every thread reads the last
     * write.
     */
    private static volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private static volatile ChildDirected childDirected = ChildDirected.UNKNOWN;
    private static volatile UnderAgeOfConsent underAgeOfConsent = UnderAgeOfConsent.UNKNOWN;

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public static void setChildDirected(ChildDirected value) {
        childDirected = value;
    }

    public static ChildDirected getChildDirected() {
        return childDirected;
    }

    public static void setUnderAgeOfConsent(UnderAgeOfConsent value) {
        underAgeOfConsent = value;
    }

    public static UnderAgeOfConsent underAgeOfConsent() {
        return underAgeOfConsent;
    }

    /**
     * Answers once, on the main thread, whether personalised ads need a consent the user has not
     * given: true when the user denied it.
     */
    public static void requestConsent(Context context, ConsentCallback callback) {
        // Read now, so a change after this call does not alter the answer. UNKNOWN and ACCEPTED
        // both answer false.
        final boolean required = consentStatus == ConsentStatus.DENIED;
        // Posted even when called on the main thread, so the callback never runs inside this call.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(required));
    }
}
