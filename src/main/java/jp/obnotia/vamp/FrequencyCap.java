package jp.obnotia.vamp;

/**
 * A placement's limit of impressionLimit shows per timeLimit minutes, counted from the first
 * show of the window.
 */
class FrequencyCap {
    private int impressions;
    private int impressionLimit;
    private int timeLimit;
    private long startTime;

    int getImpressions() {
        return impressions;
    }

    void setImpressions(int impressions) {
        this.impressions = impressions;
    }

    int getImpressionLimit() {
        return impressionLimit;
    }

    void setImpressionLimit(int impressionLimit) {
        this.impressionLimit = impressionLimit;
    }

    int getTimeLimit() {
        return timeLimit;
    }

    void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    boolean isSet() {
        // A limit or window of 0 or less means no cap, so isCapped() is then always false.
        return impressionLimit > 0 && timeLimit > 0;
    }

    boolean isCapped() {
        // The count blocks only while the window runs; once it has passed, a full count no longer
        // caps.
        return isSet() && impressions >= impressionLimit && getRemainingTime() > 0;
    }

    /**
     * Seconds left in the window, rounded up; 0 or less when no window runs.
     */
    int getRemainingTime() {
        // A start time of 0 means no show has opened a window yet.
        if (startTime == 0) {
            return 0;
        }
        // The long 60000L keeps the product from overflowing int. Example: 5 minutes gives start +
        // 300000 ms, and 1500 ms left rounds up to 2 s.
        long remainingMillis = startTime + timeLimit * 60000L - System.currentTimeMillis();
        return (int) Math.ceil(remainingMillis / 1000.0);
    }
}
