package jp.obnotia.vamp.player.core;

import java.util.Map;

import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResult;

/**
 * The app's listener of an AdController, called on the main thread.
 */
public interface PlayerEventListener {
    void onReceive(VAMPPlayerResult result);

    void onDownloadStart(String mediaUrl);

    void onFail(VAMPPlayerResult result, VAMPPlayerError error);

    void onPlay(VAMPPlayerResult result);

    void onComplete(VAMPPlayerResult result);

    /**
     * Asked when the video completes; an end card returned here is shown over the host.
     */
    EndCard onShowEndCard(VAMPPlayerResult result);

    /**
     * completed and skipped are separate flags.
     */
    void onClose(VAMPPlayerResult result, boolean completed, boolean skipped);

    void onSendBeacon(String event, Map<String, String> params);
}
