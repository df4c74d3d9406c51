// Stand-in for the ADG ad server (not served anywhere): a load is answered on the main thread
// to the listener attached then, with an ad, or with the error a caller chose for the run.
package com.socdm.d.adgeneration;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class ADGStandIn {
    /** When set, every load fails with this code. */
    public static ADGConsts.ADGErrorCode failWith;

    static void load(Runnable onReceived, Supplier<ADGListener> currentListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ADGListener listener = currentListener.get();
            if (listener == null) {
                return;
            }
            if (failWith != null) {
                listener.onFailedToReceiveAd(failWith);
            } else {
                onReceived.run();
                listener.onReceiveAd();
            }
        });
    }
}
