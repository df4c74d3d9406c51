/*
 * Pairs a base configuration with a media configuration in final fields; MediaConfigHolder keeps
 * these as its states and compares their mediaConfig references.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.BaseConfig;
import com.elvovia.ad.internal.media_config.MediaConfig;

public class ConfigState {
    public final BaseConfig baseConfig;
    public final MediaConfig mediaConfig;

    public ConfigState(BaseConfig baseConfig, MediaConfig mediaConfig, long mediaConfigTimestampMillis) {
        this.baseConfig = baseConfig;
        this.mediaConfig = mediaConfig;
    }
}
