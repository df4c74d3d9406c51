/*
 * Declares a class that has no declared fields, methods or constructors.
 */
package com.elvovia.ad.internal.ad.third_party;

public class ThirdPartyAdFeature {
}
