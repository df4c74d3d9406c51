/*
 * An enum with a single constant, MOVIE, and no other members.
 */
package com.elvovia.ad;

public enum CreativeType {
    MOVIE
}
