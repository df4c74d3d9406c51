/*
 * Thin static helpers: toJsonObject builds a JSONObject and passes on the JSONException for bad
 * text, and log and logError write at debug and error level.
 */
package jp.obnotia.vamp;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obnotia.vamp.config.Logger;

public final class JsonParser {
    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static void log(String message) {
        Logger.debug(message);
    }

    public static void logError(String message) {
        Logger.error(message);
    }
}
