/*
 * Serializable holder of per-ad settings filled through its setters: whether the ad is enabled,
 * whether sound is on, a skip offset, an error URL and a refresh time. Being Serializable lets it
 * travel inside AdConfig.
 */
package jp.obnotia.vamp.player.core;

import java.io.Serializable;
import java.net.URL;

/**
 * Settings an ad server gives with an ad, in its response headers.
 */
public class AdSettings implements Serializable {
    private boolean enabled;
    private boolean soundEnabled;
    private int skipOffset;
    private URL errorUrl;
    private int refreshTime;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setErrorUrl(URL errorUrl) {
        this.errorUrl = errorUrl;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }

}
