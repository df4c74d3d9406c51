package jp.obnotia.vamp;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Checks placement ids.
 */
public class PlacementValidator {
    /**
     * Letters, digits, underscore and hyphen only, at least one, as the id goes into the request
     * URL path.
     */
    private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * A placement id is valid when it is non-empty and safe in a URL path.
     */
    public static boolean isValid(String placementId, Context context) {
        return placementId != null && VALID_ID.matcher(placementId).matches();
    }
}
