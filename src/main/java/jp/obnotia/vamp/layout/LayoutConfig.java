package jp.obnotia.vamp.layout;

/**
 * The parts of the player's overlay that can be looked up by type.
 */
public class LayoutConfig {
    /**
     * These values double as HttpResponse.TrackingSlot values, so renumbering one changes the slot
     * reported.
     */
    public static final class ViewType {
        public static final int CLOSE_BUTTON = 1;
        public static final int SOUND_BUTTON = 2;
        public static final int BUTTON_CONTAINER = 3;
        public static final int FOOTER_CONTAINER = 4;
        public static final int PRIVACY_LINK = 5;
        public static final int SOUND_CONTAINER = 6;
    }
}
