package jp.obnotia.vamp.player.core;

import java.io.Serializable;

import jp.obnotia.vamp.player.model.AdContent;

/**
 * What the player activity is started with: the ad, its settings, and the end-card URL.
 */
public class AdConfig implements Serializable {
    /**
     * AdContent must also be Serializable for a serialized AdConfig to carry it.
     */
    private final AdContent content;
    private final AdSettings settings;
    private final String url;

    public AdConfig(AdContent content, AdSettings settings, String url) {
        this.content = content;
        this.settings = settings;
        this.url = url;
    }

    public AdContent getContent() {
        return content;
    }

    public AdSettings getSettings() {
        return settings;
    }

    public String getUrl() {
        return url;
    }
}
