/*
 * Holds the current ConfigState, a list of the states it has had, and listeners for media config
 * changes. updateConfig swaps in a state computed from the current one under the lock and, after
 * releasing it, tells listeners when the media config object changed to a non-null one.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.WeakList;

import java.util.List;

public class MediaConfigHolder {
    public final Object lock = new Object();  // protect following variables.
    public ConfigState config;
    public WeakList<ConfigState> configs;
    public WeakList<MediaConfigListener> mediaConfigListeners;

    public MediaConfigHolder(ConfigState config) {
        this.config = config;
        // The history starts with the given config state
        this.configs = new WeakList<>();
        this.configs.add(config);
        this.mediaConfigListeners = new WeakList<>();
    }

    public void addMediaConfigListener(MediaConfigListener listener) {
        this.mediaConfigListeners.add(listener);
    }

    public ConfigState getConfig() {
        synchronized (this.lock) {
            return this.config;
        }
    }

    public List<ConfigState> getConfigs() {
        synchronized (this.lock) {
            return this.configs.takeAll();
        }
    }

    public interface ConfigUpdater {
        ConfigState apply(ConfigState last);
    }

    public void updateConfig(ConfigUpdater updater) {
        ConfigState last;
        ConfigState next;
        List<MediaConfigListener> listeners;
        synchronized (this.lock) {
            last = this.config;
            // The updater runs inside the lock, so concurrent updates apply one after another,
            // each seeing the previous result.
            next = updater.apply(last);
            this.config = next;
            this.configs.add(next);
            listeners = this.mediaConfigListeners.takeAll();
        }
        // Compares references, not contents: a new but equal MediaConfig still notifies, and a
        // change to null notifies no one.
        if (last.mediaConfig != next.mediaConfig) {
            if (next.mediaConfig != null) {
                for (MediaConfigListener listener : listeners) {
                    listener.onMediaConfigChanged(next.mediaConfig);
                }
            }
        }
    }
}
