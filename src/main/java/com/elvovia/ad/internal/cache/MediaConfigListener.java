/*
 * Called by MediaConfigHolder with each new non-null media config.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.media_config.MediaConfig;

public interface MediaConfigListener {
    void onMediaConfigChanged(MediaConfig config);
}
