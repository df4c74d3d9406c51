package jp.obnotia.vamp.mediation.adnw;

/**
 * The ad network's ad was asked for before it was made, or after it was released.
 */
class CallBeforeAllocException extends Exception {
    /**
     * RewardedAd.isReady turns this into false rather than passing it on.
     */
    CallBeforeAllocException() {
        super("The ad has not been allocated.");
    }

    CallBeforeAllocException(String message) {
        super(message);
    }
}
