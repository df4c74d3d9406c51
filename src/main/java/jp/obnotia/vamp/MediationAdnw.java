/*
 * Holds one waterfall entry read from a JSON entry of the mediation response, tagged with that
 * response's sequence id and placement id. Static helpers serve the request side: buildRequestUrl
 * puts the placement id in the path and the SDK, privacy and size settings in the query, and
 * parseResponse turns the body back into JSON.
 */
package jp.obnotia.vamp;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obnotia.vamp.config.AdvertisingIdLoader;

/**
 * One ad network of a placement's waterfall, as the mediation response gives it, and the helpers
 * that make the request and read the response.
 */
public class MediationAdnw {
    /**
     * The single %s takes the placement id, which buildRequestUrl URL-encodes so that it stays one
     * path segment.
     */
    static final String REQUEST_URL = "https://cdn.example/mediation/%s.json";

    private final String name;
    private final String adnwId;
    private final String key;
    private final JSONObject params;
    private final int weight;
    private final String seqId;
    private final String placementId;

    /**
     * The opt getters turn missing string fields into "" and a missing weight into 0. A missing or
     * non-object "params" becomes an empty object, so getParams never returns null.
     */
    MediationAdnw(JSONObject adnw, String seqId, String placementId) {
        this.name = adnw.optString("name");
        this.adnwId = adnw.optString("adnw_id");
        this.key = adnw.optString("key");
        JSONObject params = adnw.optJSONObject("params");
        this.params = params != null ? params : new JSONObject();
        this.weight = adnw.optInt("weight");
        this.seqId = seqId;
        this.placementId = placementId;
    }

    /**
     * The mediation request of a placement. The advertising ID is the last one read, and is left out
     * when the user limits ad tracking.
     */
    static String buildRequestUrl(Context context, String placementId, String advertisingId, String extraQuery,
                                  boolean testMode, VAMPPrivacySettings.ConsentStatus consentStatus,
                                  VAMPPrivacySettings.ChildDirected childDirected, int widthDp, int heightDp,
                                  String orientation) {
        // Enum names go out as they stand, so ACCEPTED sends consent=ACCEPTED, and test mode
        // becomes 1 or 0.
        Uri.Builder builder = Uri.parse(String.format(REQUEST_URL, Uri.encode(placementId))).buildUpon()
                .appendQueryParameter("sdk_v", VAMP.SDKVersion())
                .appendQueryParameter("test", testMode ? "1" : "0")
                .appendQueryParameter("consent", consentStatus.name())
                .appendQueryParameter("child_directed", childDirected.name())
                .appendQueryParameter("width", String.valueOf(widthDp))
                .appendQueryParameter("height", String.valueOf(heightDp))
                .appendQueryParameter("orientation", orientation);
        AdvertisingIdClient.Info info = AdvertisingIdLoader.getLastInfo();
        // No ad_id parameter is sent when no ID has been read yet or when the user limits ad
        // tracking.
        if (info != null && !info.isLimitAdTrackingEnabled()) {
            builder.appendQueryParameter("ad_id", info.getId());
        }
        return builder.build().toString();
    }

    /**
     * The response as JSON, or null when it is none.
     */
    static JSONObject parseResponse(String body) {
        try {
            // Both a null body and text that is not a JSON object give null, so callers cannot
            // tell the two apart.
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    static String joinKey(String adnwName, String adnwId) {
        // Joins the two with a dot, e.g. "net" and "12" give "net.12".
        return adnwName + "." + adnwId;
    }

    static Timer existingOrNewTimer(Timer timer) {
        // Hands back the caller's timer when it has one, so one timer can be reused.
        return timer != null ? timer : new Timer();
    }

    public String getName() {
        return name;
    }

    public String getAdnwId() {
        return adnwId;
    }

    public String getKey() {
        return key;
    }

    public JSONObject getParams() {
        return params;
    }

    public int getWeight() {
        return weight;
    }

    public String getSeqId() {
        return seqId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
