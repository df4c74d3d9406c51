package jp.obnotia.vamp.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising ID off the main thread and hands it back on the main thread, null when
 * it cannot be had. The last answer is kept for the ad request.
 */
public final class AdvertisingIdLoader {
    private static volatile AdvertisingIdClient.Info lastInfo;

    public interface AdvertisingIdListener {
        void onLoaded(AdvertisingIdClient.Info info);
    }

    public static boolean isAvailable() {
        try {
            // Looked up by name, so a missing Play services ads library answers false here instead
            // of failing.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static AdvertisingIdClient.Info getLastInfo() {
        return lastInfo;
    }

    public static void load(Context context, AdvertisingIdListener listener) {
        // The application context, as the thread may outlive the caller's activity.
        final Context appContext = context.getApplicationContext();
        // getAdvertisingIdInfo blocks and must not be called on the main thread.
        new Thread(() -> {
            AdvertisingIdClient.Info info;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            } catch (Exception e) {
                Logger.warn("Advertising ID not available.", e);
                info = null;
            }
            // Stored before the callback is posted, so the listener already finds it in
            // getLastInfo(). A failure also clears the last ID.
            lastInfo = info;
            // A final copy for the lambda, which cannot capture info as it is assigned twice.
            AdvertisingIdClient.Info result = info;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoaded(result));
        }).start();
    }
}
