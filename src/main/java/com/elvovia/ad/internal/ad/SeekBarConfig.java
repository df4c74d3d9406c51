/*
 * A public class declaring no fields, methods or constructors of its own.
 */
package com.elvovia.ad.internal.ad;

public class SeekBarConfig {
}
