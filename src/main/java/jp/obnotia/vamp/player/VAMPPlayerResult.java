package jp.obnotia.vamp.player;

/**
 * What the app hears about an ad: its id, its media, and how far it was played.
 */
public class VAMPPlayerResult {
    /**
     * adId is the content's cache key.
     */
    public final String adId;
    public final String mediaUrl;
    public final boolean completed;
    public final int playedTime;

    /**
     * Made through VAMPPlayerResultHelper.newResult.
     */
    VAMPPlayerResult(String adId, String mediaUrl, boolean completed, int playedTime) {
        this.adId = adId;
        this.mediaUrl = mediaUrl;
        this.completed = completed;
        this.playedTime = playedTime;
    }

    @Override
    public String toString() {
        return "VAMPPlayerResult{adId=" + adId + ", mediaUrl=" + mediaUrl + ", completed=" + completed
                + ", playedTime=" + playedTime + "}";
    }
}
