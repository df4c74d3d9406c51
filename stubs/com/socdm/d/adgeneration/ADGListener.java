// Stand-in for the ADG ad SDK's ad listener (the SDK is not served anywhere).
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public void onReceiveAd() {
    }

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onCloseInterstitial() {
    }
}
