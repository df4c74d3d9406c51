/*
 * An immutable snapshot handed to the app. Each value is fixed when it is built, so remainingTime
 * does not count down; a new status must be fetched to see a later state.
 */
package jp.obnotia.vamp;

/**
 * A placement's frequency cap as it stands: remaining time in seconds, time limit in minutes.
 */
public final class VAMPFrequencyCappedStatus {
    private final boolean capped;
    private final int impressions;
    private final int impressionLimit;
    private final int timeLimit;
    private final int remainingTime;

    /**
     * Stored as given, with no check that impressions stay within impressionLimit.
     */
    VAMPFrequencyCappedStatus(boolean capped, int impressions, int impressionLimit, int timeLimit, int remainingTime) {
        this.capped = capped;
        this.impressions = impressions;
        this.impressionLimit = impressionLimit;
        this.timeLimit = timeLimit;
        this.remainingTime = remainingTime;
    }

    public boolean isCapped() {
        return capped;
    }

    public int getImpressions() {
        return impressions;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getRemainingTime() {
        return remainingTime;
    }
}
