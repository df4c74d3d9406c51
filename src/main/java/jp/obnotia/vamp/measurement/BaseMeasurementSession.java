package jp.obnotia.vamp.measurement;

import android.content.Context;
import android.view.View;

import b.c.a.a.b.b.a.AdEvents;
import b.c.a.a.b.b.a.AdSession;
import b.c.a.a.b.b.a.Measurement;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.player.vast.VerificationResource;

/**
 * A measurement session over an ad's view, run by the measurement SDK, which it activates. The ad's
 * verification scripts go into the session; the player's controls are registered with it.
 */
public abstract class BaseMeasurementSession {
    /**
     * Empty until a subclass sets it.
     */
    private String customReferenceData = "";
    private List<VerificationResource> verificationResources = new ArrayList<>();
    /**
     * Null when no session was made or making it failed; every method here checks it before use.
     */
    protected AdSession adSession;
    protected AdEvents adEvents;

    protected BaseMeasurementSession(Context context) {
        // Activation comes before any session is made; the application context keeps no activity
        // alive.
        Measurement.activate(context.getApplicationContext());
    }

    /**
     * Logs the error and gives it back as an exception for the caller to use.
     */
    public IllegalArgumentException reportError(String message) {
        // Does not throw; the caller decides whether to.
        Logger.warn(message);
        return new IllegalArgumentException(message);
    }

    /**
     * Registers one of the player's controls, which the session should not count as covering the ad.
     */
    public void addFriendlyObstruction(View control) {
        // Without a session the call is ignored, so callers need not check.
        if (adSession != null) {
            adSession.addObstruction(control);
        }
    }

    /**
     * The end card now shows: it is the view the session measures.
     */
    public void sendCompanionView(View endCard) {
        if (adSession != null) {
            adSession.registerAdView(endCard);
        }
    }

    protected void setCustomReferenceData(String customReferenceData) {
        this.customReferenceData = customReferenceData;
    }

    protected boolean isActivated() {
        return Measurement.isActive();
    }

    protected void setVerificationResources(List<VerificationResource> resources) {
        // Null becomes an empty list, so createAdSession can always iterate it.
        this.verificationResources = resources != null ? resources : new ArrayList<>();
    }

    protected void createAdSession(int sessionType) {
        List<String> scripts = new ArrayList<>();
        for (VerificationResource resource : verificationResources) {
            URL script = resource.getScriptUrl();
            // Resources without a script URL are left out.
            if (script != null) {
                scripts.add(script.toString());
            }
        }
        try {
            adSession = AdSession.createAdSession(scripts, customReferenceData);
            adEvents = AdEvents.createAdEvents(adSession);
        } catch (IllegalArgumentException | IllegalStateException e) {
            adSession = null;
            adEvents = null;
            reportError("adSession is not created: " + e.getMessage());
        }
    }

    /**
     * False when no session exists. The view is registered before start() is called.
     */
    public boolean startSession(View mainView) {
        if (adSession == null) {
            return false;
        }
        adSession.registerAdView(mainView);
        adSession.start();
        return true;
    }
}
