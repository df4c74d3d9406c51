/*
 * A public class with no fields, methods or explicit constructors.
 */
package com.elvovia.ad.internal.ad;

public class MidConfig {
}
