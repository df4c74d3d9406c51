package jp.obnotia.vamp.player.vast;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

/**
 * A verification script an ad asks the measurement session to run, with its tracking URLs by event.
 */
public class VerificationResource implements Serializable {
    private final URL scriptUrl;
    /**
     * One URL per event name.
     */
    private final HashMap<String, URL> trackingEvents;

    public VerificationResource(URL scriptUrl, HashMap<String, URL> trackingEvents) {
        this.scriptUrl = scriptUrl;
        this.trackingEvents = trackingEvents;
    }

    public URL getScriptUrl() {
        return scriptUrl;
    }

    public HashMap<String, URL> getTrackingEvents() {
        return trackingEvents;
    }
}
