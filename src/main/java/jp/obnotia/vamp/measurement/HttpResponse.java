/*
 * A plain holder with setters for status, message, headers, content and body. The nested classes
 * hold only int constants.
 */
package jp.obnotia.vamp.measurement;

import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.layout.LayoutConfig;

/**
 * An HTTP response as HttpRequestTask read it; it also holds the measurement constants: the
 * session's video events, the player's tracking events (each the video event it is measured as)
 * and the overlay slots reported to the session (each a LayoutConfig view type).
 */
public class HttpResponse {
    /**
     * VIDEO is the only session type defined here.
     */
    public static final class SessionType {
        public static final int VIDEO = 1;
    }

    /**
     * Numbered 1 to 21 with no gaps or repeats; TrackingEvent reuses these numbers.
     */
    public static final class VideoEvent {
        public static final int IMPRESSION = 1;
        public static final int START = 2;
        public static final int FIRST_QUARTILE = 3;
        public static final int MIDPOINT = 4;
        public static final int THIRD_QUARTILE = 5;
        public static final int COMPLETE = 6;
        public static final int PAUSE = 7;
        public static final int RESUME = 8;
        public static final int BUFFER_START = 9;
        public static final int BUFFER_END = 10;
        public static final int VOLUME_ON = 11;
        public static final int VOLUME_OFF = 12;
        public static final int SKIPPED = 13;
        public static final int FINISH = 14;
        public static final int PLAYER_STATE_MINIMIZED = 15;
        public static final int PLAYER_STATE_COLLAPSED = 16;
        public static final int PLAYER_STATE_NORMAL = 17;
        public static final int PLAYER_STATE_EXPANDED = 18;
        public static final int PLAYER_STATE_FULLSCREEN = 19;
        public static final int USER_INTERACTION_CLICK = 20;
        public static final int USER_INTERACTION_INVITATION_ACCEPTED = 21;
    }

    /**
     * Each value is the VideoEvent number it reports as, so a tracking event passes on without a
     * lookup. Where the player's term differs, PREPARED is IMPRESSION (1), BUFFER_FINISH is
     * BUFFER_END (10) and CLOSE is FINISH (14).
     */
    public static final class TrackingEvent {
        public static final int PREPARED = VideoEvent.IMPRESSION;
        public static final int START = VideoEvent.START;
        public static final int FIRST_QUARTILE = VideoEvent.FIRST_QUARTILE;
        public static final int MIDPOINT = VideoEvent.MIDPOINT;
        public static final int THIRD_QUARTILE = VideoEvent.THIRD_QUARTILE;
        public static final int COMPLETE = VideoEvent.COMPLETE;
        public static final int PAUSE = VideoEvent.PAUSE;
        public static final int RESUME = VideoEvent.RESUME;
        public static final int BUFFER_START = VideoEvent.BUFFER_START;
        public static final int BUFFER_FINISH = VideoEvent.BUFFER_END;
        /**
         * Sound on and off are volume events: UNMUTE is 11 and MUTE is 12.
         */
        public static final int UNMUTE = VideoEvent.VOLUME_ON;
        public static final int MUTE = VideoEvent.VOLUME_OFF;
        public static final int SKIPPED = VideoEvent.SKIPPED;
        public static final int CLOSE = VideoEvent.FINISH;
        /**
         * The two clicks map to the interaction events 20 and 21. The player-state events 15 to 19
         * have no tracking event, and no two tracking names share a value.
         */
        public static final int CLICK_HTTP = VideoEvent.USER_INTERACTION_CLICK;
        public static final int CLICK_OTHER = VideoEvent.USER_INTERACTION_INVITATION_ACCEPTED;
    }

    /**
     * Each slot reuses a LayoutConfig view type, so a slot value finds its overlay view:
     * CANCELABLE_CONTROLS is SOUND_BUTTON (2), DEFAULT_CONTROLS is BUTTON_CONTAINER (3),
     * PLAYER_CONTROLS is SOUND_CONTAINER (6) and END_CARD is FOOTER_CONTAINER (4). CLOSE_BUTTON
     * and PRIVACY_LINK have no slot.
     */
    public static final class TrackingSlot {
        public static final int CANCELABLE_CONTROLS = LayoutConfig.ViewType.SOUND_BUTTON;
        public static final int DEFAULT_CONTROLS = LayoutConfig.ViewType.BUTTON_CONTAINER;
        public static final int PLAYER_CONTROLS = LayoutConfig.ViewType.SOUND_CONTAINER;
        public static final int END_CARD = LayoutConfig.ViewType.FOOTER_CONTAINER;
    }

    private int statusCode;
    private String statusMessage;
    private Map<String, List<String>> headers;
    /**
     * Typed as Object, so whoever sets it decides what the content is.
     */
    private Object content;
    private String body;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
