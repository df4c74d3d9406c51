/*
 * An enum with one constant, PARTIAL_CACHE_PLAYER, and no other members.
 */
package com.elvovia.ad.internal.ad;

public enum MoviePlayerType {
    PARTIAL_CACHE_PLAYER
}
