// Stand-in for the ADG ad SDK's interstitial (the SDK is not served anywhere): it loads through
// ADGStandIn, shows only a loaded ad, and reports a close when a shown ad is dismissed.
package com.socdm.d.adgeneration;

import android.content.Context;

public class ADGInterstitial {
    private String locationId;
    private ADGListener listener;
    private boolean loaded;
    private boolean showing;

    public ADGInterstitial(Context context) {
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void preload() {
        ADGStandIn.load(() -> loaded = true, () -> listener);
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        showing = true;
        System.out.println("ADGInterstitial " + locationId + " shown");
        return true;
    }

    public void dismiss() {
        if (showing) {
            showing = false;
            if (listener != null) {
                listener.onCloseInterstitial();
            }
        }
    }
}
