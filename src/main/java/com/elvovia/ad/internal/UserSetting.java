package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;

/**
 * The user's choices; toString is the form stored on disk, one "name:value" per line.
 */
public class UserSetting {
    /**
     * The starting value, with sound UNSPECIFIED.
     */
    public static final UserSetting DEFAULT = new UserSetting(Ad.EnabledState.UNSPECIFIED);

    public final Ad.EnabledState soundEnabled;

    public UserSetting(Ad.EnabledState soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    @Override
    public String toString() {
        // Uses name(), so renaming an EnabledState constant changes the stored text.
        return "soundEnabled:" + soundEnabled.name();
    }
}
