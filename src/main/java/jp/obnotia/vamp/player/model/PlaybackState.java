package jp.obnotia.vamp.player.model;

/**
 * How far an ad's playback has been tracked; the order is the order of the milestones.
 */
public enum PlaybackState {
    /**
     * The declaration order is used by compareTo in AdContent; reordering changes which states
     * count as reached.
     */
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE
}
