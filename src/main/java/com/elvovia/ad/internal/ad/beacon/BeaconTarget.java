package com.elvovia.ad.internal.ad.beacon;

/**
 * What a beacon reports on.
 */
public enum BeaconTarget {
    /**
     * The only constant, so every beacon's target is MAIN or null.
     */
    MAIN
}
