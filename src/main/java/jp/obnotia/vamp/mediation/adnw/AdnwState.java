/*
 * Immutable record of one state change an ad network reports: the state code, the name of the
 * mediation that sent it and, for error states, the VAMPError with its details. The two-argument
 * form leaves the error null and supplies a fresh ErrorInfo, so getErrorInfo is non-null there.
 */
package jp.obnotia.vamp.mediation.adnw;

import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.config.ErrorInfo;

/**
 * An ad network's state change (12 closed, 16 show error, 64 playback started, 128 loaded,
 * 256 load error, 512 clicked), carried to its RewardedAd.
 */
public class AdnwState {
    private final int state;
    private final String name;
    private final VAMPError error;
    private final ErrorInfo errorInfo;

    public AdnwState(int state, String mediationName) {
        this(state, mediationName, null, new ErrorInfo());
    }

    public AdnwState(int state, String mediationName, VAMPError error, ErrorInfo errorInfo) {
        this.state = state;
        this.name = mediationName;
        this.error = error;
        this.errorInfo = errorInfo;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public VAMPError getError() {
        return error;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
