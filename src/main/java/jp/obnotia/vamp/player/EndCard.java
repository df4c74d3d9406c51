package jp.obnotia.vamp.player;

import android.app.Activity;

/**
 * An end card of the app's own, shown over the host when the video completes.
 */
public interface EndCard {
    /**
     * host is the activity the card is shown over.
     */
    void show(Activity host);
}
