package jp.obnotia.vamp.player.data;

import java.io.Serializable;

/**
 * A file an ad offers: one of its videos, or its end card.
 */
public class MediaFile implements Serializable {
    /**
     * Serializable, so every field must stay serializable for the ad to be saved.
     */
    private final String url;
    private final int width;
    private final int height;
    private final boolean isDefault;
    private final String sourceUrl;

    public MediaFile(String url, int width, int height, boolean isDefault, String sourceUrl) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.isDefault = isDefault;
        this.sourceUrl = sourceUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The click-through of the ad the file belongs to.
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Files are cached by ad key, not each on its own, so none carries a local path.
     */
    public String getLocalPath() {
        // Always null; cached paths are kept on AdContent instead.
        return null;
    }
}
