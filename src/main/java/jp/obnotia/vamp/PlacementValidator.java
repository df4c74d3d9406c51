package jp.obnotia.vamp;

import android.content.Context;

import java.util.regex.Pattern;

import jp.obnotia.vamp.config.ErrorInfo;

/**
 * Checks placement ids, and carries an ad network's state change (12 closed, 16 show error,
 * 64 playback started, 128 loaded, 256 load error, 512 clicked) to its RewardedAd.
 */
public class PlacementValidator {
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final int state;
    private final String name;
    private final VAMPError error;
    private final ErrorInfo errorInfo;

    public PlacementValidator(int state, String mediationName) {
        this(state, mediationName, null, new ErrorInfo());
    }

    public PlacementValidator(int state, String mediationName, VAMPError error, ErrorInfo errorInfo) {
        this.state = state;
        this.name = mediationName;
        this.error = error;
        this.errorInfo = errorInfo;
    }

    /**
     * A placement id is valid when it is non-empty and safe in a URL path.
     */
    public static boolean isValid(String placementId, Context context) {
        return placementId != null && VALID_ID.matcher(placementId).matches();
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
