package jp.obnotia.vamp.player;

import jp.obnotia.vamp.player.model.AdContent;

public final class VAMPPlayerResultHelper {
    /**
     * The result of an ad; a null content, from a failed load, gives an empty one.
     */
    public static VAMPPlayerResult newResult(AdContent content) {
        if (content == null) {
            // Listeners still get a result on failure: no id or media, not completed, 0 played.
            return new VAMPPlayerResult(null, null, false, 0);
        }
        return new VAMPPlayerResult(content.getCacheKey(), content.getMediaUrl(), content.isCompleted(), content.getPlayedTime());
    }
}
