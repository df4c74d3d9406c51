/*
 * Holds tap-control visibility settings: whether controls show by default and two hide delays in
 * milliseconds, all boxed and null until assigned.
 */
package com.elvovia.ad.internal.ad;

public class TapControlConfig {
    public Boolean visibleByDefault;
    public Integer hideAfterBeginningMs;
    public Integer hideWhenIdleMs;

    @Override
    public String toString() {
        return "TapControlConfig{" +
                "visibleByDefault=" + visibleByDefault +
                ", hideAfterBeginningMs=" + hideAfterBeginningMs +
                ", hideWhenIdleMs=" + hideWhenIdleMs +
                '}';
    }
}
