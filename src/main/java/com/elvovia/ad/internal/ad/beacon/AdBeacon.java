/*
 * Pairs an immutable target with the URL that Serializer returns unchanged as the request address.
 */
package com.elvovia.ad.internal.ad.beacon;

public class AdBeacon {
    public final BeaconTarget target;
    public final String url;

    public AdBeacon(BeaconTarget target, String url) {
        this.target = target;
        this.url = url;
    }
}
