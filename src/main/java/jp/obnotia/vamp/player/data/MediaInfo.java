/*
 * An immutable value for one rendition: its URL, MIME type, size in pixels and bitrate, as the
 * caller gives them.
 */
package jp.obnotia.vamp.player.data;

import java.io.Serializable;
import java.net.URL;

/**
 * One rendition of an ad's video.
 */
public class MediaInfo implements Serializable {
    private final URL url;
    private final String mimeType;
    private final int width;
    private final int height;
    private final int bitrate;

    /**
     * No argument is checked, so a null URL or a zero size is stored as it is.
     */
    public MediaInfo(URL url, String mimeType, int width, int height, int bitrate) {
        this.url = url;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public URL getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }
}
