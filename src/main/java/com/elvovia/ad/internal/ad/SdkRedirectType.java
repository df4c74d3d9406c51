/*
 * Declares an enum with no constants, fields or methods at all.
 */
package com.elvovia.ad.internal.ad;

public enum SdkRedirectType {
}
