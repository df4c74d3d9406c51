/*
 * Holds the Unity object name that every bridge message targets.
 */
package com.priterex.core.config;

public class NativeConfig {
    public static String pluginName = "NPBinding";
}
