// Stand-in for the ad network SDK that FIVEMediation reaches by reflection (not served anywhere):
// it keeps the configuration it was initialised with for the caller to read.
package com.elvovia.ad;

import android.content.Context;

public class FiveAd {
    /** The configuration of the initialisation; null before it. */
    public static FiveAdConfig config;

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig fiveAdConfig) {
        config = fiveAdConfig;
    }
}
