package jp.obnotia.vamp.player.model;

import java.io.Serializable;

/**
 * The install button of an ad's end card: its texts before and after the video, its size (1 to
 * 5) and whether it shows.
 */
public class AdButton implements Serializable {
    private final String waitText;
    private final String autoText;
    private final int size;
    private final boolean visible;

    public AdButton(String waitText, String autoText, int size, boolean visible) {
        this.waitText = waitText;
        this.autoText = autoText;
        // Kept as given; the 1 to 5 range is not enforced here.
        this.size = size;
        this.visible = visible;
    }

    public String getWaitText() {
        return waitText;
    }

    public String getAutoText() {
        return autoText;
    }

    public int getSize() {
        return size;
    }

    public boolean isVisible() {
        return visible;
    }
}
