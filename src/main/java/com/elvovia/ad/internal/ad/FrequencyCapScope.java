/*
 * An enum declaring no constants; values() on it returns an empty array.
 */
package com.elvovia.ad.internal.ad;

public enum FrequencyCapScope {
}
