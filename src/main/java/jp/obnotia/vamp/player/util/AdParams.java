package jp.obnotia.vamp.player.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of an end-card URL ("type", "url", "button_wait", "button_auto") and opening
 * links.
 */
public final class AdParams {
    public enum AdType {
        NONE,
        WEBVIEW
    }

    /**
     * The query parameters of url; empty for a null or opaque URL.
     */
    public static HashMap<String, String> parseParams(Context context, String url) {
        HashMap<String, String> params = new HashMap<>();
        Uri uri = url == null ? null : Uri.parse(url);
        // getQueryParameterNames throws on opaque URIs such as "mailto:a@b", so those give an
        // empty map.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name, Uri.getQueryParameter returns the first value.
                params.put(name, uri.getQueryParameter(name));
            }
        }
        return params;
    }

    public static AdType getAdType(Map<String, String> params) {
        // Case does not matter. A missing or other type gives NONE.
        return "webview".equalsIgnoreCase(params.get("type")) ? AdType.WEBVIEW : AdType.NONE;
    }

    /**
     * Opens url with whatever app shows it; the player has no browser of its own, so inApp
     * changes nothing. False when nothing could open it.
     */
    public static boolean openUrl(Context context, String url, boolean inApp) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses to start an activity from a non-Activity context unless it is given a
        // new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
