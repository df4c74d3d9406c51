/*
 * Measures a video ad with the OM SDK on top of BaseMeasurementSession, using the verification
 * resources and custom reference data carried by an AdConfig. Callers construct the session, call
 * startSession to create the ad session and its MediaEvents, call loadVideoAd to send the one-time
 * loaded signal, then feed integer video event codes to sendVideoEvent, which maps them to media,
 * player-state and interaction calls. Events sent before loadVideoAd, or once FINISH has cleared
 * adSession, are ignored. Failures are routed through reportError, which also sends each
 * resource's verificationNotExecuted tracking URL before deferring to the base class.
 */
package jp.obnotia.vamp.measurement;

import android.content.Context;
import android.view.View;

import b.c.a.a.b.b.a.InteractionType;
import b.c.a.a.b.b.a.MediaEvents;
import b.c.a.a.b.b.a.PlayerState;
import b.c.a.a.b.b.a.Position;
import b.c.a.a.b.b.a.VastProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.obnotia.vamp.config.HttpRequest;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.config.TaskExecutor;
import jp.obnotia.vamp.player.core.AdConfig;
import jp.obnotia.vamp.player.vast.VerificationResource;
import jp.obnotia.vamp.player.view.PlayerInfo;

/**
 * Session for OMID Video Ad.
 */
public final class OmidVideoSession extends BaseMeasurementSession {
    /**
     * Created only in startSession when adSession exists; while it is null every media-event case
     * in sendVideoEvent is skipped.
     */
    private MediaEvents mediaEvents;
    /**
     * Source of verification resources and custom reference data; read on construction, in
     * startSession and on every reportError.
     */
    private AdConfig adConfig;
    /**
     * Set once by loadVideoAd and never reset, so the loaded signal is attempted at most once per
     * session and it gates sendVideoEvent.
     */
    private boolean loaded;

    /**
     * Before delegating, walks every verification resource and sends its verificationNotExecuted
     * URL when the tracking map has one, so each failure reported here also triggers those
     * requests; with no config, no content or no resource list it only delegates.
     */
    @Override
    public final IllegalArgumentException reportError(String message) {
        if (adConfig != null && adConfig.getContent() != null) {
            ArrayList<VerificationResource> resourceArrayList = adConfig.getContent().getVerificationResources();
            if (resourceArrayList != null) {
                for (VerificationResource resource : resourceArrayList) {
                    HashMap<String, URL> url = resource.getTrackingEvents();
                    if (url != null && url.get("verificationNotExecuted") != null) {
                        sendErrorRequest(url.get("verificationNotExecuted"));
                    }
                }
            }
            return super.reportError(message);
        } else {
            return super.reportError(message);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public OmidVideoSession(Context context, AdConfig adConfig) {
        super(context);
       this.adConfig = adConfig;
        // Only a non-null, non-empty custom reference string is passed on, so an empty string
        // leaves the base-class value untouched.
        if (adConfig.getContent() != null && adConfig.getContent().getCustomReferenceData() != null && adConfig.getContent().getCustomReferenceData().length() > 0) {
            setCustomReferenceData(adConfig.getContent().getCustomReferenceData());/** set customReferenceData */

        }
        loaded = false;
    }

    /**
     * event user had interfered with the ad
     * @param eventType : InteractionType:click
     */
    private void sendUserInteraction(InteractionType eventType) {
        // Exceptions thrown by the SDK call are turned into a reportError here, so callers such as
        // sendVideoEvent never see them.
        try {
            if (mediaEvents == null) {
                return;
            }
            mediaEvents.adUserInteraction(eventType);
            Logger.debug("adUserInteraction : type = " + eventType);
        } catch (IllegalArgumentException | IllegalStateException e) {
            reportError("videoEvent is not sending adUserInteraction");
            e.printStackTrace();
        }
    }

    /**
     * event state change
     * @param stateChange : PlayerState
     */
    private void sendPlayerStateChange(PlayerState stateChange) {

        // Same pattern as sendUserInteraction: a missing mediaEvents is a silent no-op and SDK
        // exceptions become a reportError.
        try {
            if (mediaEvents == null) {
                return;
            }
            mediaEvents.playerStateChange(stateChange);
            Logger.debug("playerStateChange : state = " + stateChange);
        } catch (IllegalArgumentException | IllegalStateException e) {
            reportError("videoEvent is not sending PlayerStateChange");
            e.printStackTrace();
        }
    }

    /**
     * send  error url ,when execute verification is not executed
     */
    private void sendErrorRequest(URL url) {
        // A null URL is logged and dropped rather than building a request.
        if (url == null) {
            Logger.warn("httpErrorRequest URL is none.");
            return;
        }

        // The listener only logs the outcome, so a failed error ping has no further effect on the
        // session.
        HttpRequest httpRequest = new HttpRequest(url.toString(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                Logger.debug("request succeed. " + url.toString());
            }

            @Override
            public void onCancelled() {
                Logger.debug("request cancelled. " + url.toString());
            }

            @Override
            public void onError(Exception e, int statusCode, String responseBody) {
                Logger.debug("request failed.(" + e.getMessage() + ") " + url.toString());
            }
        });
        // Runs the request through TaskExecutor with an empty argument array; nothing waits on the
        // response.
        TaskExecutor.execute(httpRequest, new String[0]);
    }

    @Override
    public final boolean startSession(View mainView) {
        // Without activation no ad session is created, false is returned and the error path still
        // sends the verificationNotExecuted URLs.
        if (!isActivated()) {
            reportError("OM SDK is not Activated.");
            return false;
        }
        // Reads adConfig.getContent() without a null check, so the config must carry content by
        // the time the session starts.
        setVerificationResources(adConfig.getContent().getVerificationResources());
        /** create ad session */
        createAdSession(HttpResponse.SessionType.VIDEO);

        // If createAdSession left adSession null, mediaEvents stays null, but super.startSession
        // is still called and its result returned.
        if (adSession != null) {
            try {
                mediaEvents = MediaEvents.createMediaEvents(adSession);
                Logger.debug("mediaEvent Publish");
            } catch (IllegalArgumentException | IllegalStateException e) {
                reportError("videoEvent is not Published");
                e.printStackTrace();
            }
        }
        Logger.debug("adSession starts.");
        return super.startSession(mainView);//ad start
    }

    /** load video ad
     * @param skipflag * skipFlag (true:skip (false:not skip)
     */
    public final void loadVideoAd(boolean skipflag) {
        // For the skippable case 0.0f is passed as the first VastProperties argument; the
        // non-skippable variant takes no such value.
        Float volume = 0.0f;
        Position autoPlay = Position.STANDALONE;
        if (skipflag) {
            if (!loaded) {
                VastProperties p = VastProperties.createVastPropertiesForSkippableVideo(volume, true, autoPlay);
                try {
                    // loaded is set before adEvents.loaded runs, so even if that call throws,
                    // later calls do not retry and sendVideoEvent starts accepting events.
                    loaded = true;
                    adEvents.loaded(p);
                    Logger.debug("ForSkip loaded :");
                } catch (Exception ex) {
                    reportError("videoEvent is not sending ForSkip");
                    ex.printStackTrace();
                }
            }
        } else {
            if (!loaded) {
                VastProperties p = VastProperties.createVastPropertiesForNonSkippableVideo(true, autoPlay);
                try {
                    loaded = true;
                    adEvents.loaded(p);
                    Logger.debug("NonSkip loaded :");
                } catch (Exception ex) {
                    reportError("videoEvent is not sending NonSkip");
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a video event.
     * @param event : VideoEvent
     * @param playerInfo
     *       - required only by the start event; may be null otherwise.
     */

    public final void sendVideoEvent(int event, PlayerInfo playerInfo) {
        /* Verify that Load is complete */
        if (!loaded) {
            // Events arriving before loadVideoAd are dropped silently.
            return;
        }
        /* Verify that Start is complete */
        if (adSession == null) {
            // Also true after a FINISH event, which sets adSession to null, so every event after
            // FINISH is ignored.
            return;
        }
        Float volume;
        try {
            switch (event) {
            /** impression */
                case HttpResponse.VideoEvent.IMPRESSION:
                    // IMPRESSION is the only case that depends on adEvents rather than
                    // mediaEvents.
                    if (adEvents == null) {
                        break;
                    }
                    adEvents.a();
                    Logger.debug("sendVideoEvent : impression");
                    break;
            /** start */
                case HttpResponse.VideoEvent.START:
                    // START is the only case that needs playerInfo; a null playerInfo skips it
                    // silently instead of sending a start with unknown duration.
                    if (mediaEvents == null || playerInfo == null) {
                        break;
                    }
                    // Volume is binary: sound on gives 1.0f, otherwise 0.0f, e.g. a muted player
                    // starts with volume 0.0f.
                    volume = 0.0f;
                    if (playerInfo.isSoundOn()) {
                        volume = 1.0f;
                    }
                    /** Specify duration, and set volume (0.0f to 1.0f) */
                    mediaEvents.start(playerInfo.getDuration(), volume);
                    Logger.debug("sendVideoEvent : start");
                    break;
            /** firstQuartile */
                case HttpResponse.VideoEvent.FIRST_QUARTILE:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.firstQuartile();
                    Logger.debug("sendVideoEvent : firstQuartile");
                    break;
            /** midpoint */
                case HttpResponse.VideoEvent.MIDPOINT:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.midpoint();
                    Logger.debug("sendVideoEvent : midpoint");
                    break;
            /** thirdQuartile */
                case HttpResponse.VideoEvent.THIRD_QUARTILE:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.thirdQuartile();
                    Logger.debug("sendVideoEvent : thirdQuartile");
                    break;
            /** complete */
                case HttpResponse.VideoEvent.COMPLETE:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.complete();
                    Logger.debug("sendVideoEvent : complete");
                    break;
            /** pause */
                case HttpResponse.VideoEvent.PAUSE:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.pause();
                    Logger.debug("sendVideoEvent : pause");
                    break;
            /** resume */
                case HttpResponse.VideoEvent.RESUME:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.resume();
                    Logger.debug("sendVideoEvent : resume");
                    break;
            /** bufferStart */
                case HttpResponse.VideoEvent.BUFFER_START:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.bufferStart();
                    Logger.debug("sendVideoEvent : bufferStart");
                    break;
            /** bufferEnd */
                case HttpResponse.VideoEvent.BUFFER_END:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.bufferFinish();
                    Logger.debug("sendVideoEvent : bufferEnd");
                    break;
            /** volumeChangeOn */
                case HttpResponse.VideoEvent.VOLUME_ON:
                    if (mediaEvents == null) {
                        break;
                    }
                    // VOLUME_ON and VOLUME_OFF report the extremes 1.0f and 0.0f, never an
                    // intermediate level.
                    mediaEvents.volumeChange(1.0f);
                    Logger.debug("sendVideoEvent : volumeChangeOn");
                    break;
            /** volumeChangeOff */
                case HttpResponse.VideoEvent.VOLUME_OFF:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.volumeChange(0.0f);
                    Logger.debug("sendVideoEvent : volumeChangeOff");
                    break;
            /** skipped */
                case HttpResponse.VideoEvent.SKIPPED:
                    if (mediaEvents == null) {
                        break;
                    }
                    mediaEvents.skipped();
                    Logger.debug("sendVideoEvent : skipped");
                    break;
            /** finish */
                case HttpResponse.VideoEvent.FINISH:
                    // After adSession.a() the field is cleared, which makes the adSession guard
                    // above reject all later events for this session.
                    if (adSession != null) {
                        adSession.a();
                        adSession = null;
                    }
                    Logger.debug("sendVideoEvent : finish");
                    break;
            /** playerStateMINIMIZED */
                case HttpResponse.VideoEvent.PLAYER_STATE_MINIMIZED:
                    // Player-state cases go through sendPlayerStateChange, which checks
                    // mediaEvents and catches its own exceptions, so the outer catch never sees
                    // failures from them.
                    sendPlayerStateChange(PlayerState.MINIMIZED);
                    Logger.debug("sendVideoEvent : playerStateMINIMIZED");
                    break;
            /** playerStateCOLLAPSED */
                case HttpResponse.VideoEvent.PLAYER_STATE_COLLAPSED:
                    sendPlayerStateChange(PlayerState.COLLAPSED);
                    Logger.debug("sendVideoEvent : playerStateCOLLAPSED");
                    break;
            /** playerStateNORMAL */
                case HttpResponse.VideoEvent.PLAYER_STATE_NORMAL:
                    sendPlayerStateChange(PlayerState.NORMAL);
                    Logger.debug("sendVideoEvent : playerStateNORMAL");
                    break;
            /** playerStateEXPANDED */
                case HttpResponse.VideoEvent.PLAYER_STATE_EXPANDED:
                    sendPlayerStateChange(PlayerState.EXPANDED);
                    Logger.debug("sendVideoEvent : playerStateEXPANDED");
                    break;
            /** playerStateFULLSCREEN */
                case HttpResponse.VideoEvent.PLAYER_STATE_FULLSCREEN:
                    sendPlayerStateChange(PlayerState.FULLSCREEN);
                    Logger.debug("sendVideoEvent : playerStateFULLSCREEN");
                    break;
            /** userInteractionCLICK */
                case HttpResponse.VideoEvent.USER_INTERACTION_CLICK:
                    // Interaction cases likewise rely on sendUserInteraction for the mediaEvents
                    // check and exception handling.
                    sendUserInteraction(InteractionType.CLICK);
                    Logger.debug("sendVideoEvent : userInteractionCLICK");
                    break;
            /** userclickInteractionINVITATIONACCEPTED */
                case HttpResponse.VideoEvent.USER_INTERACTION_INVITATION_ACCEPTED:
                    sendUserInteraction(InteractionType.INVITATION_ACCEPTED);
                    Logger.debug("sendVideoEvent : userclickInteractionINVITATIONACCEPTED");
                // Unrecognised event codes fall here and do nothing.
                default:
                    break;
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Only IllegalArgumentException and IllegalStateException are reported; any other
            // exception from an SDK call propagates to the caller.
            reportError("videoEvent is not sending");
            e.printStackTrace();
        }
    }
}
