/*
 * Holds one immutable BeaconTarget and, unlike AdBeacon, carries no URL.
 */
package com.elvovia.ad.internal.ad.beacon;

public class ExtraTrackingBeacon {
    public final BeaconTarget target;

    public ExtraTrackingBeacon(BeaconTarget target) {
        this.target = target;
    }
}
