/*
 * Holds one parsed ad response as public final fields set once by the constructor, plus lookups
 * that pick the layout config for a slot and the beacons for a target. A slot reaches its layout
 * settings in two hops: slotToConfigIds maps a slot id to an integer config id, and configWithIds
 * maps that id to a Config. The constructor stores the lists and objects it is given by reference,
 * so the ad's content stays fixed only as long as those objects are left unchanged. The nested
 * Config types are plain holders with public mutable fields, some of which have defaults, and they
 * are filled in after construction.
 */
package com.elvovia.ad.internal.ad;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.beacon.BeaconTarget;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.format_config.HtmlPromptConfig;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyAdFeature;
import com.elvovia.ad.internal.exception.InvalidEnumValueException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// parsed ad response
public class Ad {

    // The raw json representation of this ad.
    public final String jsonString;

    /**
     * Compared with CreativeType.MOVIE in isPartialCacheMovie, so a null creativeType simply makes
     * that check false.
     */
    public final CreativeType creativeType;
    public final String ots;

    /**
     * Boxed Long, so null is a possible value, unlike the primitive screenRatio, viewabilityRatio
     * and maxSlotCount.
     */
    public final Long adServerTimestampMs;
    public final CcId ccId;

    // frequency cap
    public final FrequencyCapType frequencyCapType;
    public final FrequencyCapScope frequencyCapScope;
    /**
     * Boxed like adServerTimestampMs, so it may be null.
     */
    public final Long campaignEndTimestampMs;
    public final List<CampaignTimeRange> campaignTimeRanges;

    /**
     * Primitive double, so it always has a value and cannot be absent.
     */
    public final double screenRatio;

    public final MovieSize movieSize;
    /**
     * Boxed Integer holding a length in milliseconds, per its name; it may be null.
     */
    public final Integer movieLengthMs;
    /**
     * Together with creativeType and movieCacheConfig, this decides isPartialCacheMovie.
     */
    public final MoviePlayerType moviePlayerType;
    public final MovieCacheConfig movieCacheConfig;

    public final SdkRedirectType sdkRedirectType;
    public final String appUrl;
    public final List<String> blackListedSlotIds;
    public final List<String> whiteListedSlotIds;
    /**
     * Primitive int, so it is never null.
     */
    public final int maxSlotCount;

    // videos and images
    public final Resource mainResource;
    public final Resource previewImage;
    public final Resource postviewImage;
    public final String adParameter;
    /**
     * Declared as Object, so its concrete type is set by whoever builds the Ad and callers must
     * cast it.
     */
    public final Object restriction;
    public final String advertiserName;
    public final String buttonText;

    // per-slot configs
    public final List<SlotToConfigId> slotToConfigIds;
    /**
     * Searched by Config.configId in findConfigBySlotId, which returns the first Config carrying
     * the wanted id, so a later duplicate id is never reached.
     */
    public final List<Config> configWithIds;

    // stats
    public final List<ExtraTrackingBeacon> extraTrackingBeacons;
    /**
     * Primitive double, so it always holds a number.
     */
    public final double viewabilityRatio;
    public final AdBeacon impressionBeacon;
    public final AdBeacon clickBeacon;
    /**
     * May be null; findViewBeacon returns null in that case.
     */
    public final List<AdBeacon> viewBeacons;

    // 3rd party integrations
    public final ThirdPartyAdFeature thirdPartyAdFeature;

    // ad template
    public final String adTemplateId;
    public final List<Resource> resources;

    /**
     * Assigns each stored argument to the field of the same name without null checks or
     * validation, keeping the references exactly as passed.
     */
    public Ad(
            String jsonString,
            CreativeType creativeType,
            String ots,
            Long adServerTimestampMs,
            CcId ccId,
            FrequencyCapType frequencyCapType,
            FrequencyCapScope frequencyCapScope,
            Long campaignEndTimestampMs,
            List<CampaignTimeRange> campaignTimeRanges,
            double screenRatio,
            MovieSize movieSize,
            Integer movieLengthMs,
            MoviePlayerType moviePlayerType,
            MovieCacheConfig movieCacheConfig,
            SdkRedirectType sdkRedirectType,
            MovieAdditionalType movieAdditionalType,
            String appUrl,
            String appName,
            List<String> blackListedSlotIds,
            List<String> whiteListedSlotIds,
            int maxSlotCount,
            Resource mainResource,
            Resource previewImage,
            Resource postviewImage,
            Resource squarePostviewImage,
            Resource squarePostviewText,
            String adParameter,
            Object restriction,
            String advertiserName,
            String advertiserAppCategory,
            String buttonText,
            String buttonTextColor,
            List<SlotToConfigId> slotToConfigIds,
            List<Config> configWithIds,
            List<ExtraTrackingBeacon> extraTrackingBeacons,
            double viewabilityRatio,
            AdBeacon impressionBeacon,
            AdBeacon clickBeacon,
            List<AdBeacon> viewBeacons,
            ThirdPartyAdFeature thirdPartyAdFeature,
            String adTemplateId,
            List<Resource> resources
    ) {
        this.jsonString = jsonString;

        this.creativeType = creativeType;
        this.ots = ots;
        this.adServerTimestampMs = adServerTimestampMs;
        this.ccId = ccId;

        this.frequencyCapType = frequencyCapType;
        this.frequencyCapScope = frequencyCapScope;
        this.campaignEndTimestampMs = campaignEndTimestampMs;
        this.campaignTimeRanges = campaignTimeRanges;

        this.screenRatio = screenRatio;

        this.movieSize = movieSize;
        this.movieLengthMs = movieLengthMs;
        this.moviePlayerType = moviePlayerType;
        this.movieCacheConfig = movieCacheConfig;

        this.sdkRedirectType = sdkRedirectType;
        this.appUrl = appUrl;
        this.blackListedSlotIds = blackListedSlotIds;
        this.whiteListedSlotIds = whiteListedSlotIds;
        this.maxSlotCount = maxSlotCount;

        this.mainResource = mainResource;
        this.previewImage = previewImage;
        this.postviewImage = postviewImage;
        this.adParameter = adParameter;
        this.restriction = restriction;
        this.advertiserName = advertiserName;
        this.buttonText = buttonText;

        this.slotToConfigIds = slotToConfigIds;
        this.configWithIds = configWithIds;

        this.extraTrackingBeacons = extraTrackingBeacons;
        this.viewabilityRatio = viewabilityRatio;
        this.impressionBeacon = impressionBeacon;
        this.clickBeacon = clickBeacon;
        this.viewBeacons = viewBeacons;

        this.thirdPartyAdFeature = thirdPartyAdFeature;

        this.adTemplateId = adTemplateId;
        this.resources = resources;
    }

    /**
     * Resolves a slot's Config in two passes: first it scans every slotToConfigIds entry and keeps
     * the config id of the last one whose slotId equals the argument, then it returns the first
     * Config in configWithIds carrying that id. For example, entries ("top",1) and ("top",4) with
     * configs whose ids are 4 and 1 yield the Config with id 4. Returns null for a null ad or slot
     * id, for a slot with no entry, or for an id that no Config carries. Both lists are iterated
     * directly, so they need to be non-null once ad and slotId are non-null.
     */
    public static Config findConfigBySlotId(Ad ad, String slotId) {
        if (ad == null || slotId == null) {
            return null;
        }
        // the last matching slot entry wins
        Integer configId = null;
        for (Ad.SlotToConfigId slotToConfigId : ad.slotToConfigIds) {
            if (slotId.equals(slotToConfigId.slotId)) {
                // The int config id is boxed here, and configId staying null is how the second
                // pass knows that no entry matched.
                configId = slotToConfigId.configId;
            }
        }
        if (configId == null) {
            return null;
        }
        for (Ad.Config config : ad.configWithIds) {
            // Integer.equals compares numeric values rather than identity, so ids outside the
            // small boxed-value cache still match, and a Config whose configId is null never
            // matches.
            if (configId.equals(config.configId)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Returns the extra tracking beacons whose target equals the given one, in their stored order.
     * A null beacon list yields Collections.emptyList(), which is immutable, while every other
     * case returns a new ArrayList, so callers cannot rely on being able to modify the result.
     * beaconTarget is the receiver of equals, so it must be non-null whenever there is at least
     * one beacon; a beacon with a null target simply does not match.
     */
    public List<ExtraTrackingBeacon> findExtraTrackingBeacons(BeaconTarget beaconTarget) {
        if (this.extraTrackingBeacons == null) {
            return Collections.emptyList();
        }
        List<ExtraTrackingBeacon> filteredBeacons = new ArrayList<ExtraTrackingBeacon>();
        for (ExtraTrackingBeacon eb : this.extraTrackingBeacons) {
            if (beaconTarget.equals(eb.target)) {
                filteredBeacons.add(eb);
            }
        }
        return filteredBeacons;
    }

    /**
     * True only for a movie creative played by PARTIAL_CACHE_PLAYER that also carries a
     * movieCacheConfig. Enum constants are compared with ==, which is exact for enums, and a null
     * creativeType or player type just yields false.
     */
    public boolean isPartialCacheMovie() {
        return this.creativeType == CreativeType.MOVIE
                && this.moviePlayerType == MoviePlayerType.PARTIAL_CACHE_PLAYER
                && this.movieCacheConfig != null;
    }

    /**
     * Returns the first view beacon whose target equals beaconTarget, unlike findConfigBySlotId
     * where the last slot entry wins. Returns null if the list is null or nothing matches. As in
     * findExtraTrackingBeacons, beaconTarget must be non-null when there is any beacon to compare.
     */
    public AdBeacon findViewBeacon(BeaconTarget beaconTarget) {
        if (this.viewBeacons == null) {
            return null;
        }
        for (final AdBeacon b : this.viewBeacons) {
            if (beaconTarget.equals(b.target)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Builds a debug string from a subset of the fields, with string values in single quotes and
     * nested objects and lists printed through their own toString. Because it includes the whole
     * raw jsonString, the output can be long.
     */
    @Override
    public String toString() {
        return "Ad{" +
                "jsonString='" + jsonString + '\'' +
                ", ots='" + ots + '\'' +
                ", adServerTimestampMs=" + adServerTimestampMs +
                ", ccId=" + ccId +
                ", frequencyCapType=" + frequencyCapType +
                ", campaignEndTimestampMs=" + campaignEndTimestampMs +
                ", screenRatio=" + screenRatio +
                ", movieSize=" + movieSize +
                ", movieLengthMs=" + movieLengthMs +
                ", sdkRedirectType=" + sdkRedirectType +
                ", appUrl='" + appUrl + '\'' +
                ", blackListedSlotIds=" + blackListedSlotIds +
                ", whiteListedSlotIds=" + whiteListedSlotIds +
                ", mainResource=" + mainResource +
                ", previewImage=" + previewImage +
                ", postviewImage=" + postviewImage +
                ", adParameter='" + adParameter + '\'' +
                ", restriction=" + restriction +
                ", advertiserName='" + advertiserName + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", slotToConfigIds=" + slotToConfigIds +
                ", configWithIds=" + configWithIds +
                ", extraTrackingBeacons=" + extraTrackingBeacons +
                ", thirdPartyAdFeature=" + thirdPartyAdFeature +
                '}';
    }

    /**
     * Only the name and ordinal tell these constants apart, since the number passed in is dropped;
     * ordinal() gives 0, 1 and 2, matching the listed numbers only while the declaration order
     * stays the same.
     */
    public enum EnabledState {
        UNSPECIFIED(0),
        ENABLED(1),
        DISABLED(2);

        // the value is not kept
        EnabledState(int value) {}
    }

    /**
     * One mapping from a slot id to a config id. configId is a primitive int, so every entry names
     * some id, and when several entries share a slotId, findConfigBySlotId uses the last one.
     */
    public static class SlotToConfigId {
        public final String slotId;
        public final int configId;

        public SlotToConfigId(final String slotId, final int configId) {
            this.slotId = slotId;
            this.configId = configId;
        }

        @Override
        public String toString() {
            return "SlotToConfigId{" +
                    "slotId=" + slotId +
                    ", configId=" + configId +
                    "}";
        }
    }

    /**
     * Mutable pair of millisecond bounds with no constructor; both fields read as 0 until
     * assigned.
     */
    public static class CampaignTimeRange {
        public long startTimeMs;
        public long endTimeMs;

        @Override
        public String toString() {
            return "CampaignTimeRange{" +
                    "startTimeMs=" + startTimeMs +
                    ", endTimeMs=" + endTimeMs +
                    "}";
        }
    }

    /**
     * Layout settings for one configId. Each sub-config field stays null unless set, so a Config
     * may carry any mix of them, and a Config whose configId is null can never be reached through
     * findConfigBySlotId.
     */
    public static class Config {

        public enum Position {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4);
            public final int value;
            Position(int value) {
                this.value = value;
            }

            /**
             * Scans the constants for a matching number, so 3 gives BOTTOM_LEFT. Any number
             * outside 0 to 4 throws InvalidEnumValueException with ENUM_UNKNOWN_POSITION and the
             * rejected value instead of returning null.
             */
            public static Position fromValue(int v) throws InvalidEnumValueException {
                for (Position p : Position.values()) {
                    if (p.value == v) {
                        return p;
                    }
                }
                throw new InvalidEnumValueException(ErrorCode.ENUM_UNKNOWN_POSITION, v);
            }
        }


        public enum ClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4);

            public final int value;
            ClickType(int value) {
                this.value = value;
            }
        }

        public enum ShowButtonType {
            NONE(0),
            ALL_TIME(1),
            AFTER_VIEW_THROUGH(2),
            BEFORE_VIEW_THROUGH(3);

            public final int value;
            ShowButtonType(int value) {
                this.value = value;
            }

            /**
             * Same lookup as Position.fromValue: 2 gives AFTER_VIEW_THROUGH, while a number
             * outside 0 to 3 throws with ENUM_UNKNOWN_SHOW_BUTTON_TYPE.
             */
            public static ShowButtonType fromValue(int v) throws InvalidEnumValueException {
                for (ShowButtonType p : ShowButtonType.values()) {
                    if (p.value == v) {
                        return p;
                    }
                }
                throw new InvalidEnumValueException(ErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE, v);
            }
        }

        public enum PostMovieEventType {
            NONE(0),
            REPLAY_WITH_BEACON(1),
            REPLAY_WITHOUT_BEACON(2);
            public final int value;
            PostMovieEventType(int value) {
                this.value = value;
            }
        }

        public enum PostMovieLayoutType {
            NONE(0),
            OS_PROMPT(1),
            HTML_PROMPT(2),
            LAST_FRAME(3);
            public final int value;
            PostMovieLayoutType(int value) {
                this.value = value;
            }
        }

        public static class OsPrompt {
            public String titleText;
            public String descriptionText;
            public String installButtonText;
            public String backButtonText;

            @Override
            public String toString() {
                return "OsPrompt{" +
                        "titleText='" + titleText + '\'' +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", installButtonText='" + installButtonText + '\'' +
                        ", backButtonText='" + backButtonText + '\'' +
                        '}';
            }
        }

        public static class LastFrame {
            public Integer width, height;

            public RectangleArea imageArea;
            public RectangleArea clickArea;

            @Override
            public String toString() {
                return "LastFrame{" +
                        "width=" + width +
                        ", height=" + height +
                        ", imageArea=" + imageArea +
                        ", clickArea=" + clickArea +
                        '}';
            }
        }

        public static class RectangleArea {
            public Integer x, y, width, height;

            @Override
            public String toString() {
                return "RectangleArea{" +
                        "x=" + x +
                        ", y=" + y +
                        ", width=" + width +
                        ", height=" + height +
                        '}';
            }
        }

        /**
         * Groups the post-movie event type and layout type with three layout payloads; every field
         * is null until set, so any payload may be absent.
         */
        public static class PostMovieConfig {
            public PostMovieEventType postMovieEventType;
            public PostMovieLayoutType postMovieLayoutType;
            public OsPrompt osPrompt;
            public HtmlPromptConfig htmlPrompt;
            public LastFrame lastFrame;

            @Override
            public String toString() {
                return "PostMovieConfig{" +
                        "postMovieEventType=" + postMovieEventType +
                        ", postMovieLayoutType=" + postMovieLayoutType +
                        ", htmlPrompt=" + htmlPrompt +
                        ", lastFrame=" + lastFrame +
                        '}';
            }
        }

        public static class MidMovieConfig {
            /**
             * Both positions start as NONE rather than null, so a freshly created config can be
             * read without null checks.
             */
            public Position infoIconPosition = Position.NONE;
            public Position countDownPosition = Position.NONE;

            @Override
            public String toString() {
                return "MidMovieConfig{" +
                        "infoIconPosition=" + infoIconPosition +
                        ", countDownPosition=" + countDownPosition +
                        '}';
            }
        }

        public static class ClickConfig {
            /**
             * Starts as NONE with a 0 ms enable time unless the fields are overwritten.
             */
            public ClickType clickType = ClickType.NONE;
            public Integer enablePlaytimeMs = 0;

            @Override
            public String toString() {
                return "ClickConfig{" +
                        "clickType=" + clickType +
                        ", enablePlaytimeMs=" + enablePlaytimeMs +
                        '}';
            }
        }

        public static class ControlButtonConfig {
            /**
             * All three show types start as NONE rather than null.
             */
            public ShowButtonType showCloseButtonType = ShowButtonType.NONE;
            public ShowButtonType showReplayButtonType = ShowButtonType.NONE;
            public ShowButtonType showSoundButtonType = ShowButtonType.NONE;
            /**
             * The three size ratios share one default value. They are boxed Doubles, so a caller
             * can still assign null.
             */
            public Double closeButtonRatio     = 0.09375;
            public Double replayButtonRatio    = 0.09375;
            public Double soundButtonRatio     = 0.09375;

            @Override
            public String toString() {
                return "ControlButtonConfig{" +
                        "showCloseButtonType=" + showCloseButtonType +
                        ", showReplayButtonType=" + showReplayButtonType +
                        ", showSoundButtonType=" + showSoundButtonType +
                        ", closeButtonRatio=" + closeButtonRatio +
                        ", replayButtonRatio=" + replayButtonRatio +
                        ", soundButtonRatio=" + soundButtonRatio +
                        '}';
            }
        }

        public static class InFeedConfig {
            public ControlButtonConfig controlButtonConfig;
            public ClickConfig clickConfig;
            public Integer width, height;
            public String descriptionText, buttonText;
            public Integer movieX, movieY;
            /**
             * Starts as an empty mutable list, so resources can be appended directly, while the
             * other fields stay null until set.
             */
            public List<Resource> resources = new ArrayList<>();
            public String html;

            @Override
            public String toString() {
                return "InFeedConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", width=" + width +
                        ", height=" + height +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", movieX=" + movieX +
                        ", movieY=" + movieY +
                        ", resources=" + resources +
                        ", html='" + html + '\'' +
                        '}';
            }
        }

        /**
         * Carries the same control-button and click sub-configs as InFeedConfig, plus a design id,
         * colors, text and two button images. resources begins as an empty list and every other
         * field is null until set.
         */
        public static class BounceConfig {

            public ControlButtonConfig controlButtonConfig;
            public ClickConfig clickConfig;

            public Integer designId;
            public String bgColor;
            public Resource notClickableButtonImage;
            public Resource clickableButtonImage;

            public String buttonText;
            public String notClickableButtonTextColor;
            public String clickableButtonTextColor;

            public List<Resource> resources = new ArrayList<>();

            @Override
            public String toString() {
                return "BounceConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", designId=" + designId +
                        ", bgColor='" + bgColor + '\'' +
                        ", notClickableButtonImage='" + notClickableButtonImage + '\'' +
                        ", clickableButtonImage='" + clickableButtonImage + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", notClickableButtonTextColor='" + notClickableButtonTextColor + '\'' +
                        ", clickableButtonTextColor='" + clickableButtonTextColor + '\'' +
                        ", resources=" + resources +
                        '}';
            }
        }

        /**
         * Holds only the control-button and click sub-configs, both null until set.
         */
        public static class W320H180Config {
            public ControlButtonConfig controlButtonConfig;
            public ClickConfig clickConfig;

            @Override
            public String toString() {
                return "W320H180Config{" +
                        ", controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        '}';
            }
        }

        public Integer configId;

        public MidMovieConfig midMovieConfig;
        public PostMovieConfig postMovieConfig;
        public InFeedConfig inFeedConfig;
        public BounceConfig bounceConfig;
        public W320H180Config w320H180Config;
        public CustomLayoutConfig customLayoutConfig;

        /**
         * Refers to the top-level Ad.NewFullScreenConfig rather than to a type nested inside
         * Config.
         */
        public NewFullScreenConfig newFullScreenConfig;

        @Override
        public String toString() {
            return "Config{" +
                    "configId=" + configId +
                    ", midMovieConfig=" + midMovieConfig +
                    ", postMovieConfig=" + postMovieConfig +
                    ", inFeedConfig=" + inFeedConfig +
                    ", bounceConfig=" + bounceConfig +
                    ", w320H180Config=" + w320H180Config +
                    ", customLayoutConfig=" + customLayoutConfig +
                    ", newFullScreenConfig=" + newFullScreenConfig +
                    '}';
        }
    }

    /**
     * Holds the enter, mid, post and exit phase configs, all null until set, plus a background
     * color kept as a hex string that defaults to the fixed value shown rather than to null.
     */
    public static class NewFullScreenConfig {
        public EnterConfig enterConfig;
        public MidConfig midConfig;
        public PostConfig postConfig;
        public ExitConfig exitConfig;
        public String bgColorArgb = "FF000000";

        @Override
        public String toString() {
            return "NewFullScreenConfig{" +
                    "enterConfig=" + enterConfig +
                    ", exitConfig=" + exitConfig +
                    ", midConfig=" + midConfig +
                    ", postConfig=" + postConfig +
                    ", bgColorArgb=" + bgColorArgb +
                    '}';
        }
    }
}
