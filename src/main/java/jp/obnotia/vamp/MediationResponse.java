/*
 * Wraps a mediation response and turns its "adnws" array into MediationAdnw objects. Callers check
 * isNotMediation first, since isNoAd and getAdnws read the array without a null check.
 */
package jp.obnotia.vamp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A mediation response: {"adid": placement, "seqid": id, "adnws": [{"name", "adnw_id", "key",
 * "weight", "params"}, ...]}, networks in waterfall order.
 */
class MediationResponse {
    private final JSONObject response;

    MediationResponse(JSONObject response) {
        this.response = response;
    }

    boolean isNotMediation() {
        return response == null || response.optJSONArray("adnws") == null;
    }

    boolean isNoAd() {
        // An empty array means a response with no network to try.
        return response.optJSONArray("adnws").length() == 0;
    }

    ArrayList<MediationAdnw> getAdnws() {
        JSONArray adnws = response.optJSONArray("adnws");
        ArrayList<MediationAdnw> result = new ArrayList<>();
        for (int i = 0; i < adnws.length(); i++) {
            JSONObject adnw = adnws.optJSONObject(i);
            if (adnw != null) {
                // Entries that are not JSON objects are skipped. Each kept network gets the
                // response's "seqid" and "adid", or "" where either is missing.
                result.add(new MediationAdnw(adnw, response.optString("seqid"), response.optString("adid")));
            }
        }
        return result;
    }
}
