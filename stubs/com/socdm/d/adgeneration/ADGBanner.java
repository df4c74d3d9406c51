// Stand-in for the ADG ad SDK's banner view (the SDK is not served anywhere): a plain grey view
// that loads through ADGStandIn once started.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ADGBanner extends View {
    private String locationId;
    private ADGListener listener;

    public ADGBanner(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        ADGStandIn.load(() -> System.out.println("ADGBanner " + locationId + " received"), () -> listener);
    }

    /** The stand-in shows one ad and has no rotation to stop. */
    public void stop() {
    }
}
