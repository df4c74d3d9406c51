/*
 * Declares a class with no members beyond the implicit default constructor.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class CustomLayoutConfig {
}
