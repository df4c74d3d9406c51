/*
 * Loads an ad from an XML document, chooses which media file and rendition to play, makes sure the
 * media and any end card are in the disk cache, and then starts the player activity. loadAd passes
 * the XML to AdLoader. Its callbacks either follow a resolved URL with an AdRequestTask, whose
 * response re-enters requestAd with the response headers, or select media and run the cache and
 * download steps on the handler's thread. Results reach the PlayerEventListener through handler
 * posts. startPlayer depends on a finished load, because it packs adContent, adSettings and
 * mediaUrl into the intent. release drops the content, the settings and the listener.
 */
package jp.obnotia.vamp.player.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.JsonParser;
import jp.obnotia.vamp.config.Logger;
import jp.obnotia.vamp.config.TaskExecutor;
import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerReport;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.data.AdLoader;
import jp.obnotia.vamp.player.data.FileDownloader;
import jp.obnotia.vamp.player.data.MediaFile;
import jp.obnotia.vamp.player.data.MediaInfo;
import jp.obnotia.vamp.player.model.AdContent;

/**
 * Holds the state for one ad: the loaded content, the settings built from response headers, the
 * activity that starts the player, and two broadcast ids that link the player activity's events
 * back to this controller.
 */
public final class AdController {

    /**
     * Set from the loader in onAdLoaded and read by the listener callbacks. release() sets it to
     * null, so a callback that was already posted can find it null.
     */
    AdContent adContent;
    Activity activity;
    PlayerEventListener listener;

    /**
     * Only infos whose MIME type exactly matches one of these strings (case-sensitive) become
     * candidates in onAdLoaded.
     */
    static final List<String> supportedMimeTypes = Arrays.asList("video/mp4", "video/3gpp");

    /**
     * The pending follow-up request for a resolved URL. requestAd cancels it before each new load
     * round.
     */
    AdRequestTask requestTask;
    private AdLoader adLoader;
    private AdSettings adSettings;
    /**
     * Filled from the selected file's local path, and only when empty unless overwrite is asked
     * for. It is handed to the player inside AdConfig.
     */
    private String mediaUrl = null;
    /**
     * Passed to the player activity and to the AdTracker session that startPlayer creates.
     */
    private long broadcastId;
    /**
     * Target id for sendCloseBroadcast. The constructor keeps it different from broadcastId.
     */
    private long closeBroadcastId;
    /**
     * Created by startPlayer and released by releaseSession, which also runs when the player
     * reports onClose.
     */
    private AdTracker playerSession;

    /**
     * The no-argument Handler binds to the constructing thread's Looper. Every post below
     * therefore runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Forwards the player session's events to the listener. Each event is posted, so the listener
     * runs on the handler's thread.
     */
    private AdTracker.AdListener playerListener = new AdTracker.AdListener() {

        @Override
        public void onFail(final VAMPPlayerError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(adContent), error);
                    }
                }
            });
        }

        @Override
        public void onClose(final boolean isCompleted, final boolean isSkipped) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onClose(VAMPPlayerResultHelper.newResult(adContent), isCompleted, isSkipped);
                    }
                }
            });
            // The session is released at once, while the close notification is still waiting in
            // the queue.
            releaseSession();
        }

        @Override
        public void onSendBeacon(final String eventName, final Map<String, String> eventParams) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSendBeacon(eventName, eventParams);
                    }
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(VAMPPlayerResultHelper.newResult(adContent));
                    }
                }
            });

            // Unlike the other events, the end card query runs on the calling thread. A returned
            // card is shown on the activity that started the player.
            EndCard card = null;
            if (listener != null) {
                card = listener.onShowEndCard(VAMPPlayerResultHelper.newResult(adContent));
            }
            if(card != null) {
                card.show(activity);
            }
        }

        @Override
        public void onPlay() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlay(VAMPPlayerResultHelper.newResult(adContent));
                    }
                }
            });
        }
    };

    /**
     * @param activity the activity that is showing the player view.
     */
    public AdController(Activity activity) {
        this.activity = activity;
        this.broadcastId = AdTracker.generateId();
        // Draws again until the close id differs from the main id, so the two broadcasts stay
        // distinct.
        do {
            this.closeBroadcastId = AdTracker.generateId();
        } while (this.closeBroadcastId == this.broadcastId);
        this.adLoader = new AdLoader();
    }

    /**
     * Copies known response headers into adSettings, using the first value of each. A header with
     * no value or an unparsable value is logged and skipped, which leaves the setting unchanged.
     * For example, X-AdVideo-Soundenabled "1" turns sound on and any other value turns it off, and
     * X-AdVideo-Skipoffset "5" sets a skip offset of 5. adSettings must exist before this is
     * called.
     */
    private void applyHeaders(Map<String, List<String>> headers) {
        if (headers == null) {
            return;
        }
        if (headers.containsKey("X-AdVideo-Soundenabled")) {
            try {
                boolean soundEnabled = headers.get("X-AdVideo-Soundenabled").get(0).equals("1");
                adSettings.setSoundEnabled(soundEnabled);
            } catch (Exception e) {
                Logger.warn(VAMPPlayerError.SERVER_ERROR.toString(), e);
            }
        }
        if (headers.containsKey("X-AdVideo-Skipoffset")) {
            try {
                // Integer.valueOf throws NumberFormatException for text such as "5s". The catch
                // below turns that into a warning.
                int skipOffset = Integer.valueOf(headers.get("X-AdVideo-Skipoffset").get(0));
                adSettings.setSkipOffset(skipOffset);
            } catch (Exception e) {
                Logger.warn(VAMPPlayerError.SERVER_ERROR.toString(), e);
            }
        }
        if (headers.containsKey("X-Errorurl")) {
            try {
                URL errorUrl = new URL(headers.get("X-Errorurl").get(0));
                adSettings.setErrorUrl(errorUrl);
            } catch (Exception e) {
                Logger.warn(VAMPPlayerError.SERVER_ERROR.toString(), e);
            }
        }
        if (headers.containsKey("X-Refreshtime")) {
            try {
                int refreshTime = Integer.valueOf(headers.get("X-Refreshtime").get(0));
                adSettings.setRefreshTime(refreshTime);
            } catch (Exception e) {
                Logger.warn(VAMPPlayerError.SERVER_ERROR.toString(), e);
            }
        }
    }

    /**
     * Runs one load round: cancel any pending request, reset the settings, apply the headers, then
     * parse adXml through the loader. loadAd calls it with null headers, and onRequestResult calls
     * it with the next response, so each round replaces the settings of the round before.
     */
    private void requestAd(Map headers, String adXml) {
        cancelDownload();
        // Fresh settings must exist before applyHeaders writes into them.
        this.adSettings = new AdSettings();

        applyHeaders(headers);

        // The same AdLoader instance is reused, and its listener is replaced on every round.
        this.adLoader.setListener(new AdLoader.AdLoadListener() {

            /**
             ** Resolves the given URL and requests the ad from it.
             */
            @Override
            public void onUrlResolved(URL pixelUrl) {
                try {
                    // A MalformedURLException from resolving or building the request is reported
                    // to the listener as SERVER_ERROR.
                    URL resolvedUrl = UrlResolver.resolve(activity, pixelUrl);
                    requestTask = new AdRequestTask(resolvedUrl, new AdRequestTask.AdRequestListener() {

                        @Override
                        public void onRequestStart() {
                            Logger.log();
                        }

                        @Override
                        public void onRequestResult(final Map headers, final String adXml) {
                            // The next round is posted to the handler's thread instead of running
                            // on the task's callback thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestAd(headers, adXml);
                                }
                            });
                        }

                        @Override
                        public void onRequestError(Exception e) {
                            Logger.log("onError() err=" + e.getMessage());
                            // Request errors go to the listener directly from the task's callback,
                            // without a handler post.
                            if (listener != null) {
                                listener.onFail(VAMPPlayerResultHelper.newResult(adContent), VAMPPlayerError.SERVER_ERROR);
                            }
                        }
                    });
                    TaskExecutor.execute(requestTask, "");
                } catch (MalformedURLException e) {
                    JsonParser.logError(e.getMessage());
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(adContent), VAMPPlayerError.SERVER_ERROR);
                    }
                }
            }

            /**
             ** Parse and retrieve a suitable mediaFile from a list of mediaFiles of a Ad.
             */
            @Override
            public void onAdLoaded(AdLoader loader) {
                Logger.info(toString() + ": Ad request is running...");

                adContent = loader.getContent();

                // Picks the playable file. A file marked default wins at once. Otherwise the file
                // with the lowest ScreenScorer score wins among files with positive width and
                // height, where a lower score means a closer fit to the screen.
                MediaFile mediaFile = null;
                double bestScore = Double.POSITIVE_INFINITY;
                for (MediaFile cur : adContent.getMediaFiles()) {
                    if (cur.isDefault()) {
                        mediaFile = cur;
                        break;
                    }
                    int width = cur.getWidth(), height = cur.getHeight();
                    // A file without a positive size can't be scored and is skipped here, although
                    // the fallback below may still pick it.
                    if (width > 0 && height > 0) {
                        double score = ScreenScorer.calculateScore(activity, width, height);
                        if (score < bestScore) {
                            bestScore = score;
                            mediaFile = cur;
                        }
                    }
                }

                // When there is no default file and no scorable one, the first listed file is
                // used.
                if (mediaFile == null) {
                    if (adContent.getMediaFiles() != null && !adContent.getMediaFiles().isEmpty()) {
                        mediaFile = adContent.getMediaFiles().get(0);
                    }
                }

                if (mediaFile != null) {
                    String clickThroughUrl = mediaFile.getSourceUrl();
                    String localPath = mediaFile.getLocalPath();
                    String remoteUrl = mediaFile.getUrl();
                    // A non-empty local path becomes the media url only if none was set yet. For a
                    // remote-only file, a non-empty source url is copied onto the content instead.
                    if (localPath != null && localPath.length() > 0) {
                        setMediaUrl(localPath, false);
                    } else if (remoteUrl != null && remoteUrl.length() > 0) {
                        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
                            adContent.setSourceUrl(clickThroughUrl);
                        }
                    }
                }
                // Stores null when the content has no media files.
                adContent.setSelectedFile(mediaFile);


                List<MediaInfo> infoList = adContent.getMediaInfos();
                List<MediaInfo> targetList = new ArrayList<MediaInfo>();

                // A rendition stays a candidate only if it has a URL, a supported MIME type and a
                // positive size. On Lollipop and later, some installed codec must also accept its
                // size.
                for (MediaInfo info : infoList) {
                    if (info == null || info.getUrl() == null) {
                        continue;
                    }
                    String mimeType = info.getMimeType();
                    if (!supportedMimeTypes.contains(mimeType)) {
                        continue;
                    }
                    int width = info.getWidth(), height = info.getHeight();
                    if (width <= 0 || height <= 0) {
                        Logger.info("MediaFile width or height or both are invalid. width:" + width + " height:" + height);
                        continue;
                    }
                    // MediaCodecList.getCodecInfos and VideoCapabilities exist only from Lollipop,
                    // so older devices skip the codec check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!isVideoSizeSupported(width, height)) {
                            Logger.info("The format of a video is not supported.:" + info.getMimeType());
                            continue;
                        }
                    }
                    targetList.add(info);
                }
                // Candidates are now in ascending bitrate order.
                Collections.sort(targetList, new MediaFileComparator());

                MediaInfo bestInfo = null;
                // With two or more candidates, index 1 is taken, which is the second-lowest
                // bitrate. For example, bitrates 500, 1200 and 3000 give 1200. A single candidate
                // is taken as it is.
                if (targetList.size() > 1) {
                    // NOTE: Select second best media file.
                    bestInfo = targetList.get(1);
                } else if (targetList.size() > 0) {
                    // NOTE: Select best media file.
                    bestInfo = targetList.get(0);
                }

                // If no info passed the filters, the first unfiltered entry is used regardless of
                // them. Its URL is stored only when it is non-null.
                if (bestInfo == null && infoList.size() > 0) {
                    bestInfo = infoList.get(0);
                }

                if (bestInfo != null) {
                    if (bestInfo.getUrl() != null) {
                        adContent.setSelectedMediaUrl(bestInfo.getUrl().toString());
                    }
                }

                // The result is ignored here. Step 3.2 repeats the check after the cache has been
                // initialized.
                useCachedMedia(adContent);

                // The cache and download steps run on the handler's thread, after the loader
                // callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A local copy lets the nested callbacks keep working on this content even
                        // after the field changes.
                        final AdContent content = adContent;
                        // release() may have dropped the content before this block runs.
                        if (content == null) {
                            return;
                        }

                        // 1. Initialize cache service.
                        boolean success = CacheInitializer.initializeDiskCache(activity);
                        if (!success) {
                            if (listener != null) {
                                VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "CacheService.initializeDiskCache returned false"));
                                listener.onFail(VAMPPlayerResultHelper.newResult(content), VAMPPlayerError.CACHE_SERVICE_ERROR);
                            }
                            return;
                        }

                        // 2. Try to use cached endcard.
                        boolean hasEndcard = useCachedEndCard(content);

                        // 3.1 Download endcard
                        if (!hasEndcard) {
                            MediaFile endCard = content.getEndCard();
                            if (endCard != null) {
                                final String endCardUrl = endCard.getUrl();
                                if (endCardUrl != null && endCardUrl.length() > 0) {
                                    // The file is stored under the content's cache key. On success
                                    // the path is filled in through useCachedEndCard. A failure is
                                    // only logged and does not stop the media load.
                                    FileDownloader endCardDownloader = new FileDownloader(content.getCacheKey(), new FileDownloader.DownloadListener() {
                                        @Override
                                        public void onDownloadFinished() {
                                            Logger.info("download of endcard finished...");
                                            Logger.log("Finished download(endcard): " + endCardUrl);
                                            useCachedEndCard(content);
                                        }

                                        @Override
                                        public void onDownloadFailed(VAMPPlayerError errCode) {
                                            Logger.info("download of endcard failed...");
                                            Logger.log("Failed download(endcard): " + endCardUrl);
                                        }
                                    });
                                    try {
                                        Logger.info("download of endcard started...");
                                        Logger.log("Start download(endcard): " + endCardUrl);
                                        TaskExecutor.execute(endCardDownloader, endCardUrl);
                                    } catch (Exception e) {
                                        Logger.error(VAMPPlayerError.UNSPECIFIED.toString(), e);
                                    }
                                }
                            }
                        }

                        // 3.2 Try to use cached media file
                        boolean hasMedia = useCachedMedia(content);

                        if (hasMedia) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onReceive(VAMPPlayerResultHelper.newResult(content));
                                    }
                                }
                            });
                            return;
                        }

                        // 4. Start downlaod
                        final String mediaUrl = content.getMediaUrl();

                        if (TextUtils.isEmpty(mediaUrl)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFail(VAMPPlayerResultHelper.newResult(content), VAMPPlayerError.FILE_NOT_FOUND);
                                    }
                                }
                            });

                        } else {

                            // After the download, the file goes through useCachedMedia again. A
                            // file that is cached but fails the codec check is reported as
                            // CACHE_SERVICE_ERROR.
                            FileDownloader downloader = new FileDownloader(content.getCacheKey(), new FileDownloader.DownloadListener() {
                                @Override
                                public void onDownloadFinished() {
                                    Logger.info("download of media finished...");
                                    Logger.log("Finished download: " + content.getMediaUrl());
                                    if (useCachedMedia(content)) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onReceive(VAMPPlayerResultHelper.newResult(content));
                                                }
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "updateBestMediaFileDiskUrl returned false"));
                                                    listener.onFail(VAMPPlayerResultHelper.newResult(content), VAMPPlayerError.CACHE_SERVICE_ERROR);
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onDownloadFailed(final VAMPPlayerError errCode) {
                                    Logger.info("download of media failed...");
                                    Logger.log("Failed download: " + content.getMediaUrl());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "Failed to download media file." + String.valueOf(errCode)));
                                                listener.onFail(VAMPPlayerResultHelper.newResult(content), VAMPPlayerError.CACHE_SERVICE_ERROR);
                                            }
                                        }
                                    });
                                }
                            });
                            try {
                                {
                                    // onDownloadStart is queued on the handler before the download
                                    // task is submitted.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onDownloadStart(mediaUrl);
                                            }
                                        }
                                    });
                                }

                                Logger.info("download of media started...");
                                Logger.log("Start download: " + mediaUrl);
                                TaskExecutor.execute(downloader, mediaUrl);

                            } catch (final Exception e) {
                                Logger.error(VAMPPlayerError.UNSPECIFIED.toString(), e);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.UNSPECIFIED, e.getMessage()));
                                            listener.onFail(VAMPPlayerResultHelper.newResult(content), VAMPPlayerError.UNSPECIFIED);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onAdLoadFailed(AdLoader loader, VAMPPlayerError errCode, String errMessage) {
                // A load failure is logged and passed on with the loader's content and the
                // loader's own error code.
                JsonParser.logError(errCode.toString() + " " + errMessage);
                if (listener != null) {
                    listener.onFail(VAMPPlayerResultHelper.newResult(loader.getContent()), errCode);
                }
            }

        });
        adLoader.load(adXml);
    }

    /**
     * Sorts renditions by ascending bitrate. The result is negative when the first has the lower
     * bitrate, so 800 against 1500 gives -700.
     */
    class MediaFileComparator implements Comparator<MediaInfo> {

        @Override
        public int compare(MediaInfo mediaFile1, MediaInfo mediaFile2) {
            return mediaFile1.getBitrate() - mediaFile2.getBitrate();
        }
    }

    /**
     * Estimation of how likely the given pair of (width, height) match the desired size.
     */
    static final class ScreenScorer {

        /**
         * Scores a size against the screen in density-independent pixels. Zero is a perfect match
         * and lower is better. With area ratio r, the area term is 70·r²·|ln r| and the aspect
         * term is 30·|ln(videoAspect/screenAspect)|, where the screen aspect is the long side over
         * the short side. Example: a 1080x1920 screen at density 3 is 360x640 dp, so a 640x360
         * video gives r=1 with equal aspects and scores 0, while a 360x640 video scores about
         * 34.5. The area term grows much faster above r=1: r=0.25 gives about 6, but r=4 gives
         * about 1552.
         */
        public static double calculateScore(Context context, int width, int height) {
            // Calculates device display density independent size.
            Point displaySize = DisplayUtil.getDisplaySize(context);
            int screenLong = Math.max(displaySize.x, displaySize.y);
            int screenShort = Math.min(displaySize.x, displaySize.y);
            float screenDensity = context.getResources().getDisplayMetrics().density;

            screenLong = (int) Math.ceil((float) screenLong / screenDensity);
            screenShort = (int) Math.ceil((float) screenShort / screenDensity);

            // Division of doubles would not throw, so a zero short side or zero height is turned
            // into an explicit ArithmeticException here.
            if (screenShort == 0 || height == 0) {
                throw new ArithmeticException();
            }
            double areaRatio = ((double) (width * height)) / ((double) (screenLong * screenShort));
            double areaScore = Math.pow(areaRatio, 2.0) * Math.abs(Math.log(areaRatio)) * 70;

            double videoAspect = ((double) width / (double) height);
            double screenAspect = ((double) screenLong / (double) screenShort);
            double aspectScore = Math.abs(Math.log(videoAspect / screenAspect)) * 30;

            return areaScore + aspectScore;
        }
    }

    /**
     * Returns true as soon as any video-capable codec in the full list accepts the size, encoders
     * included. The MIME type is not matched.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isVideoSizeSupported(int width, int height) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo mci : mediaCodecList.getCodecInfos()) {
            for (String type : mci.getSupportedTypes()) {
                MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType(type);
                if (codecCapabilities == null) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                if (videoCapabilities == null) {
                    continue;
                }
                boolean supported = videoCapabilities.isSizeSupported(width, height);
                if (supported) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like isVideoSizeSupported but only looks at codec types equal to mimeType, ignoring
     * case. Note that height comes before width in the parameters. With both sizes positive, the
     * pair must be supported together. Otherwise each positive size is checked against its own
     * supported range, and a non-positive size counts as supported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isCodecSupported(String mimeType, int height, int width) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo mci : mediaCodecList.getCodecInfos()) {
            for (String type : mci.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }
                Logger.log("type:" + type);

                MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType(type);
                if (codecCapabilities == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                if (videoCapabilities == null) {
                    Logger.log();
                    continue;
                }

                if (width > 0 && height > 0) {
                    if (videoCapabilities.isSizeSupported(width, height)) {
                        return true;
                    }
                } else {
                    boolean heightSupported = true;
                    boolean widthSupported = true;
                    if (width > 0) {
                        widthSupported = videoCapabilities.getSupportedWidths().contains(width);
                    }
                    if (height > 0) {
                        heightSupported = videoCapabilities.getSupportedHeights().contains(height);
                    }
                    if (heightSupported && widthSupported) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true and records the cached path only when the end card URL is non-empty and already
     * cached under the content's key.
     */
    private static boolean useCachedEndCard(AdContent content) {
        MediaFile endCard = content.getEndCard();
        if (endCard != null) {
            String endCardUrl = endCard.getUrl();
            if (endCardUrl != null && endCardUrl.length() > 0) {
                if (CacheInitializer.isCached(endCardUrl, content.getCacheKey())) {
                    content.setEndCardPath(CacheInitializer.getCachedPath(endCardUrl, content.getCacheKey()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the file with MediaExtractor and checks every track that has both a height and a width
     * against the codecs for its MIME type. A track without a mime or height key, such as audio,
     * is skipped. The first unsupported track fails the check, and a file that can't be opened
     * fails too. The extractor is released whatever the outcome.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkTrackCodecs(String localPath) {
        boolean success = true;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(localPath);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);

                // When only the width is missing, it stays 0, so the codec check below is skipped
                // for that track.
                String mimeType = "";
                int height = 0;
                int width = 0;

                try {
                    mimeType = format.getString(MediaFormat.KEY_MIME);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);

                    try {
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                    } catch (Exception ignore) {
                        // NOTE: There might be no "width" or "height".
                    }
                } catch (Exception e) {
                    continue;
                }
                if (height > 0 && width > 0) {
                    boolean supported = isCodecSupported(mimeType, height, width);
                    if (!supported) {
                        success = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A file the extractor cannot open or parse is not playable.
            e.printStackTrace();
            success = false;
        } finally {
            extractor.release();
        }
        return success;
    }

    /**
     * Returns true and sets the media path when the media URL is cached under the content key and,
     * on Lollipop and later, its tracks pass checkTrackCodecs. Below Lollipop any cached file is
     * accepted.
     */
    private boolean useCachedMedia(AdContent content) {
        String mediaUrl = content.getMediaUrl();
        if (CacheInitializer.isCached(mediaUrl, content.getCacheKey())) {
            String localPath = CacheInitializer.getCachedPath(mediaUrl, content.getCacheKey());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                boolean supported = checkTrackCodecs(localPath);
                if (supported) {
                    content.setMediaPath(localPath);
                    return true;
                }
            } else {
                content.setMediaPath(localPath);
                return true;
            }
        }
        return false;
    }

    /**
     * cancel(true) allows the running request task to be interrupted.
     */
    private void cancelDownload() {
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    /**
     * Safe to call repeatedly. The null check and reset mean the session is released at most once.
     */
    final void releaseSession() {
        if (this.playerSession != null) {
            this.playerSession.release();
            this.playerSession = null;
        }
    }

    /**
     * Sends the close event under closeBroadcastId, the id that startPlayer handed to the player
     * activity as the second identifier.
     */
    public final void sendCloseBroadcast() {
        Logger.log();
        AdTracker.sendEvent(this.activity, this.closeBroadcastId, "jp.obnotia.vamp.player.action.close");
    }

    /**
     * Switches to the given activity, replaces any earlier tracker session with a new one attached
     * to it, then starts the player activity. The intent carries the content, settings and media
     * url in an AdConfig, plus both broadcast ids. A load must have set adContent and adSettings
     * first. Player events come back through playerListener.
     */
    public final void startPlayer(Activity activity) {
        this.activity = activity;
        releaseSession();

        this.playerSession = new AdTracker(this.broadcastId, this.playerListener);
        this.playerSession.attach(this.activity);
        Intent intent = new Intent(this.activity, VAMPPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        AdConfig config = new AdConfig(adContent, adSettings, mediaUrl);
        intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", config);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", this.broadcastId);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier2", this.closeBroadcastId);
        // The flags replace any set before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.activity.startActivity(intent);
    }

    /**
     * Starts the first round with no headers, so adSettings keeps its defaults until a later
     * response brings headers.
     */
    public final void loadAd(String xml) {
        requestAd(null, xml);
    }

    /**
     * @param url     media url
     * @param overwrite overwrite
     */
    public final void setMediaUrl(String url, boolean overwrite) {

        // Without overwrite, a non-empty stored url is kept. With "a.mp4" stored,
        // setMediaUrl("b.mp4", false) leaves "a.mp4", while setMediaUrl("b.mp4", true) replaces
        // it.
        if (!overwrite) {
            if (this.mediaUrl != null && this.mediaUrl.length() > 0) {
                return;
            }
        }
        this.mediaUrl = url;
    }

    public final void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the session and disposes of the content. Posted callbacks check listener for null,
     * and the cache block returns early once the content is gone.
     */
    public final void release() {
        releaseSession();
        if (adContent != null) {
            adContent.dispose();
            adContent = null;
        }
        adSettings = null;
        listener = null;
    }
}
