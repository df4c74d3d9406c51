/*
 * Holds one video ad's parsed data: media, companions, button, verification resources, tracking
 * URLs by event name and progress entries. It also holds mutable playback state: the chosen media,
 * cached paths, position and the furthest PlaybackState reached. Each milestone event's URLs are
 * requested at most once, and the milestone only moves the state forward. Pause and resume are
 * requested every time, while mute and unmute are requested only on a real change. Every URL
 * becomes an HttpRequest handed to TaskExecutor and kept in requests, so dispose can cancel the
 * ones still running.
 */
package jp.obnotia.vamp.player.model;

import android.app.Activity;
import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.obnotia.vamp.config.HttpRequest;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.config.TaskExecutor;
import jp.obnotia.vamp.player.data.MediaFile;
import jp.obnotia.vamp.player.data.MediaInfo;
import jp.obnotia.vamp.player.util.AdParams;
import jp.obnotia.vamp.player.vast.VerificationResource;

/**
 * One video ad as its XML gives it, with where its files are cached and how far its playback has
 * been tracked. Each tracking event's URLs are requested when the event happens.
 */
public class AdContent implements Serializable {
    /** A progress tracking URL, due at a time (ms) or at a percentage of the video. */
    public static class Progress implements Serializable {
        final String url;
        final int offset;
        /**
         * When true, offset is compared with the played percentage; otherwise it is compared with
         * the position in ms.
         */
        final boolean percent;

        public Progress(String url, int offset, boolean percent) {
            this.url = url;
            this.offset = offset;
            this.percent = percent;
        }
    }

    private final String cacheKey;
    private final String type;
    private final String skipOffset;
    private String clickThrough;
    private final String thumbnailUrl;
    private final String customReferenceData;
    private final List<MediaFile> mediaFiles;
    private final List<MediaInfo> mediaInfos;
    private final List<MediaFile> companions;
    private final AdButton button;
    private final ArrayList<VerificationResource> verificationResources;
    private final Map<String, List<String>> tracking;
    private final List<Progress> progress;

    private String mediaUrl;
    private String mediaPath;
    private String endCardPath;
    private MediaFile selectedFile;
    private long position;
    private int playedTime;
    private PlaybackState state = PlaybackState.NONE;
    /**
     * Names of the events already requested, milestones and "creativeView" alike, so that each of
     * them fires once.
     */
    private final Set<String> sent = new HashSet<>();
    /**
     * Progress does not override equals, so entries are matched by identity: two entries with the
     * same URL and offset are each requested.
     */
    private final Set<Progress> progressSent = new HashSet<>();
    private AudioAction lastAudioAction;
    /**
     * Not serialized, so it is null after deserialization; request recreates it lazily, and
     * dispose checks for null.
     */
    private transient List<HttpRequest> requests = new ArrayList<>();

    public AdContent(String cacheKey, String type, String skipOffset, String clickThrough, String thumbnailUrl,
                     String customReferenceData, List<MediaFile> mediaFiles, List<MediaInfo> mediaInfos,
                     List<MediaFile> companions, AdButton button, ArrayList<VerificationResource> verificationResources,
                     Map<String, List<String>> tracking, List<Progress> progress) {
        this.cacheKey = cacheKey;
        this.type = type;
        this.skipOffset = skipOffset;
        this.clickThrough = clickThrough;
        this.thumbnailUrl = thumbnailUrl;
        this.customReferenceData = customReferenceData;
        this.mediaFiles = mediaFiles;
        this.mediaInfos = mediaInfos;
        this.companions = companions;
        this.button = button;
        this.verificationResources = verificationResources;
        this.tracking = tracking;
        this.progress = progress;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getType() {
        return type;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<MediaInfo> getMediaInfos() {
        return mediaInfos;
    }

    public List<MediaFile> getCompanions() {
        return companions;
    }

    /** The end card: the ad's first companion. */
    public MediaFile getEndCard() {
        // Null when there are no companions; the list itself must not be null.
        return companions.isEmpty() ? null : companions.get(0);
    }

    public AdButton getButton() {
        return button;
    }

    public ArrayList<VerificationResource> getVerificationResources() {
        return verificationResources;
    }

    public String getCustomReferenceData() {
        return customReferenceData;
    }

    public void setSelectedFile(MediaFile file) {
        this.selectedFile = file;
    }

    public void setSourceUrl(String url) {
        this.clickThrough = url;
    }

    public void setSelectedMediaUrl(String url) {
        this.mediaUrl = url;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaPath(String path) {
        this.mediaPath = path;
    }

    public void setEndCardPath(String path) {
        this.endCardPath = path;
    }

    public String getEndCardPath() {
        return endCardPath;
    }

    /** The cached video once there is one, else its URL. */
    public String getVideoUrl() {
        // Once setMediaPath has given a local path, it wins over the remote URL.
        return mediaPath != null ? mediaPath : mediaUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** Thumbnails are cached under the ad's key. */
    public String getThumbnailPath() {
        return cacheKey;
    }

    public String getClickUrl() {
        return clickThrough;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public boolean isStartPending() {
        // True only for NONE and IMPRESSION, because the enum order follows the milestones.
        return state.compareTo(PlaybackState.START) < 0;
    }

    public boolean isCompleted() {
        return state == PlaybackState.COMPLETE;
    }

    public void setPlayedTime(int playedTime) {
        this.playedTime = playedTime;
    }

    public int getPlayedTime() {
        return playedTime;
    }

    public void sendImpression() {
        sendMilestone("impression", PlaybackState.IMPRESSION);
    }

    public void sendStart() {
        sendMilestone("start", PlaybackState.START);
    }

    public void sendFirstQuartile() {
        sendMilestone("firstQuartile", PlaybackState.FIRST_QUARTILE);
    }

    public void sendMidpoint() {
        sendMilestone("midpoint", PlaybackState.MIDPOINT);
    }

    public void sendThirdQuartile() {
        sendMilestone("thirdQuartile", PlaybackState.THIRD_QUARTILE);
    }

    public void sendComplete() {
        sendMilestone("complete", PlaybackState.COMPLETE);
    }

    public void sendResume() {
        track("resume");
    }

    /**
     * Requests each progress URL whose offset has been reached, once.
     */
    public void reportProgress(int positionMs, int percent) {
        for (Progress entry : progress) {
            // Example: an entry with offset 5000 and percent false fires on the first call with
            // positionMs of 5000 or more, such as 5200. Later calls skip it through progressSent.
            if (!progressSent.contains(entry) && (entry.percent ? percent : positionMs) >= entry.offset) {
                progressSent.add(entry);
                request(entry.url);
            }
        }
    }

    /**
     * Mute and unmute are tracked only when the sound really changes; every pause is tracked.
     */
    public void setAudioAction(AudioAction action) {
        if (action == AudioAction.PAUSE) {
            track("pause");
            return;
        }
        // With no earlier action, the sound is taken to be on, so a first UNMUTE is not tracked
        // and a first MUTE is. Afterwards, MUTE then MUTE tracks only once. PAUSE never updates
        // lastAudioAction.
        boolean changed = lastAudioAction != null ? lastAudioAction != action : action == AudioAction.MUTE;
        lastAudioAction = action;
        if (changed) {
            track(action == AudioAction.MUTE ? "mute" : "unmute");
        }
    }

    /**
     * Tracks the click and opens the click-through; false when nothing opened it.
     */
    public boolean handleClick(Activity activity) {
        track("clickTracking");
        return openUrl(activity, clickThrough);
    }

    public boolean openUrl(Context context, String url) {
        return AdParams.openUrl(context, url, false);
    }

    /** The end card was shown: its creativeView, once. */
    public void showEndCard() {
        // Shares the sent set with the milestones, so a second call requests nothing.
        if (sent.add("creativeView")) {
            track("creativeView");
        }
    }

    /**
     * Stops the tracking requests still running.
     */
    public void dispose() {
        // Null when the object was deserialized and has made no request since then.
        if (requests == null) {
            return;
        }
        for (HttpRequest request : requests) {
            request.cancel(true);
        }
        // Cleared so the cancelled requests are no longer held.
        requests.clear();
    }

    private void sendMilestone(String event, PlaybackState reached) {
        // The URLs are requested only the first time the event is sent.
        if (sent.add(event)) {
            track(event);
        }
        // The state only moves forward: sendStart after MIDPOINT leaves the state at MIDPOINT.
        if (state.compareTo(reached) < 0) {
            state = reached;
        }
    }

    private void track(String event) {
        // An event with no URLs in the ad's XML does nothing.
        List<String> urls = tracking.get(event);
        if (urls != null) {
            for (String url : urls) {
                request(url);
            }
        }
    }

    private void request(final String url) {
        if (requests == null) {
            requests = new ArrayList<>();
        }
        // Responses are ignored and failures are only logged; nothing is retried.
        HttpRequest request = new HttpRequest(url, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, String body) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e, int statusCode, String body) {
                Logger.warn("Tracking failed: " + url);
            }
        });
        // Kept so that dispose can cancel it; the list only grows until dispose clears it.
        requests.add(request);
        TaskExecutor.execute(request);
    }
}
