package jp.obnotia.vamp.common.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache entries by key, kept in the app's preferences so that they outlive the process.
 */
public class CacheManager {
    static final String PREFERENCES = "jp.obnotia.vamp.cache";

    private final SharedPreferences preferences;

    private CacheManager(Context context) {
        // The application context, so the preferences hold no activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A handle on the app's cache; every handle sees the same entries.
     */
    public static CacheManager getInstance(Context context) {
        // A new handle on each call; the entries live in the preferences, not in the handle.
        return new CacheManager(context);
    }

    /**
     * The entry of key, or null.
     */
    public CacheEntry get(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // A stored value that is not JSON or lacks a field reads as no entry.
            return new CacheEntry(json.getString("data"), json.getLong("lifetime"), json.getLong("createdAt"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Replaces any entry under key. The creation time is stored with the entry, so validity
     * carries over a restart.
     */
    public void put(CacheEntry entry, String key) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("data", entry.data);
        json.put("lifetime", entry.lifetime);
        json.put("createdAt", entry.createdAt);
        // apply() writes to disk in the background, but a get() right after already sees the new
        // value.
        preferences.edit().putString(key, json.toString()).apply();
    }
}
