package com.elvovia.ad.internal.ad.beacon;

/**
 * What a beacon reports on: the main creative or one of the images around it.
 */
public enum BeaconTarget {
    MAIN,
    PREVIEW,
    POSTVIEW
}
