/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.elvovia.ad.internal;

public class BaseConfig {
}
