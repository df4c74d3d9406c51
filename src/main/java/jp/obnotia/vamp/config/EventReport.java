/*
 * Collects the details of one ad event and turns them into a flat map of string request
 * parameters. A new instance starts with empty strings, an Idle status and a UTC timestamp taken
 * when it is created. The setters fill in its fields, and toParameters reads them, leaving out
 * most fields that are empty. The reward key is static, so the value stored through setRewardKey
 * is shared by every instance and appears in each map built afterwards.
 */
package jp.obnotia.vamp.config;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.common.text.StringChecker;

public final class EventReport implements Serializable {

    /**
     * Guards the assignment in setRewardKey, because the key is class-wide rather than per event.
     */
    private final static Object lock = new Object();
    /**
     * An empty or unset key means toParameters adds no reward_key entry.
     */
    private static String rewardKey = "";

    private String adid;
    private AdStatus status;
    private String listener;
    private String adnwSdkVersion;
    private String adnwName;
    private String error;
    private String errorMsg;
    private String adnwErrorCode;
    private String adnwErrorMsg;
    /**
     * Only the constructor sets this value, so it records when the report was created, not when it
     * was sent.
     */
    private String datetimeUtc;
    private String seqid;
    private String event;
    private String adnwList;

    public enum AdStatus {
        Idle, Loading, Showing
    }

    public EventReport() {
        adid = "";
        status = AdStatus.Idle;
        listener = "";
        adnwSdkVersion = "";
        adnwName = "";
        error = "";
        errorMsg = "";
        adnwErrorCode = "";
        adnwErrorMsg = "";
        seqid = "";
        event = "";
        adnwList = "";

        // e.g. "2017-03-23T06:15:31.049Z"
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without the UTC zone, the literal 'Z' suffix would mark local time as UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        datetimeUtc = sdf.format(new Date());
    }

    /**
     * Trims the key, then rejects it with a warning if it is still longer than 128 characters; the
     * previous key stays in place. For example, a 130-character key with one space at each end
     * trims to 128 and is accepted. A null key skips the checks and is stored as given.
     */
    public static void setRewardKey(String reward_key) {
        int MAX_LENGTH = 128;
        if (reward_key != null) {
            reward_key = reward_key.trim();
            if (reward_key.length() > MAX_LENGTH) {
                Logger.warn("The length of the rewardKey must be less than " + MAX_LENGTH + ".");
                return;
            }
        }
        synchronized (lock) {
            rewardKey = reward_key;
        }
    }

    public final Map<String, String> toParameters() {
        Map<String, String> map = new HashMap<String, String>();
        // adid is the only per-event field that always appears, sent as "" when StringChecker
        // reports it empty.
        map.put("adid", (StringChecker.isEmpty(adid)) ? "" : adid);
        if (null != status) {
            map.put("vamp_status", status.name());
        }
        if (!StringChecker.isEmpty(listener)) {
            map.put("vamp_listener", listener);
        }
        // The SDK version and datetime_utc are added unconditionally.
        map.put("vamp_sdk_v", VAMP.SDKVersion());
        if (!StringChecker.isEmpty(adnwSdkVersion)) {
            map.put("adnw_sdk_v", adnwSdkVersion);
        }
        if (!StringChecker.isEmpty(adnwName)) {
            map.put("adnw_name", adnwName);
        }
        if (!StringChecker.isEmpty(error)) {
            map.put("error", error);
        }
        if (!StringChecker.isEmpty(errorMsg)) {
            map.put("error_msg", errorMsg);
        }
        if (!StringChecker.isEmpty(adnwErrorCode)) {
            map.put("adnw_error_code", adnwErrorCode);
        }
        if (!StringChecker.isEmpty(adnwErrorMsg)) {
            map.put("adnw_error_msg", adnwErrorMsg);
        }
        map.put("datetime_utc", datetimeUtc);
        if (!StringChecker.isEmpty(seqid)) {
            map.put("seqid", seqid);
        }
        // Reads the static key, so every report carries the most recently set value.
        if (!StringChecker.isEmpty(rewardKey)) {
            map.put("reward_key", rewardKey);
        }
        if (!StringChecker.isEmpty(event)) {
            map.put("event", event);
        }
        if (!StringChecker.isEmpty(adnwList)) {
            map.put("adnw_list", adnwList);
        }

        return map;
    }

    // Setters:
    public final void setAdid(String adid) {
        this.adid = adid;
    }

    /**
     * Passing null removes vamp_status from the parameters.
     */
    public final void setStatus(AdStatus status) {
        this.status = status;
    }

    public final void setListener(String listener) {
        this.listener = listener;
    }

    public final void setAdnwSdkVersion(String adnwSdkVersion) {
        this.adnwSdkVersion = adnwSdkVersion;
    }

    public final void setAdnwName(String adnwName) {
        this.adnwName = adnwName;
    }

    public final void setError(String error) {
        this.error = error;
    }

    public final void setAdnwErrorCode(String adnwErrorCode) {
        this.adnwErrorCode = adnwErrorCode;
    }

    public final void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    public final void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    public final void setEvent(String event) {
        this.event = event;
    }

    public final void setAdnwList(String adnwList) {
        this.adnwList = adnwList;
    }
}
