package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;

/**
 * Turns a beacon into the URL that is requested for it: the beacon's own URL.
 */
public class Serializer {
    /**
     * The target is not part of the URL, so beacons that differ only in target serialize alike.
     */
    public String serialize(AdBeacon beacon) {
        return beacon.url;
    }

    public String serialize(ErrorBeacon beacon) {
        return beacon.url;
    }
}
