/*
 * Plays an ad video and switches the same screen to its end card. A black FrameLayout stacks the
 * video surface, a thumbnail image and the overlay controller in that order, so the controller
 * stays on top. The view registers itself as the listener of both the video view and the
 * controller, and forwards their events and the privacy-link and sound-button clicks to one
 * PlayerListener. setVisibleState moves to the end-card state with the thumbnail, hideThumbnail
 * moves back to playback, and release tears all of it down.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.obnotia.vamp.JsonParser;
import jp.obnotia.vamp.common.text.StringChecker;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.core.CacheInitializer;
import jp.obnotia.vamp.player.core.ViewUtils;

public final class VideoPlayerView extends FrameLayout implements PlayerInfo.VideoViewListener,
        OverlayView.OverlayListener {
    private PlayerInfo videoView;
    private ImageView thumbnailView;
    private OverlayView controller;
    private String imagePath;
    private PlayerListener listener;
    /**
     * Becomes true only once the thumbnail file has been decoded, so setVisibleState reads the
     * file at most once.
     */
    private boolean imageLoaded;

    /**
     * Throws IllegalArgumentException on a null controller, because the privacy link, sound button
     * and listener wiring below all go through it.
     */
    public VideoPlayerView(Context context, String imagePath, String videoPath, String skipLabel, OverlayView controller) {
        super(context);

        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.imagePath = imagePath;
        this.imageLoaded = false;

        setBackgroundColor(Color.BLACK);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setMotionEventSplittingEnabled(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // This one params object is used for both the video view and the thumbnail, so both fill
        // the frame and are centred.
        layoutParams.gravity = Gravity.CENTER;

        videoView = new PlayerInfo(context);
        videoView.setListener(this);
        videoView.setVideoPath(videoPath);
        addView(videoView, layoutParams);

        thumbnailView = new ImageView(context);
        thumbnailView.setBackgroundColor(Color.BLACK);
        thumbnailView.setVisibility(INVISIBLE);

        addView(thumbnailView, layoutParams);

        this.controller = controller;
        this.controller.setListener(this);
        final VideoPlayerView self = this;

        this.controller.privacyLink.setListener(new PrivacyLinkView.Listener() {
            @Override
            public final void onClick() {
                if (self.listener != null) {
                    self.listener.onCtlClickOptOutLink();
                }
            }
        });

        // A tap on the sound button reaches the listener as onCtlClickCancel, not as a mute or
        // unmute request.
        this.controller.soundButton.setListener(new SoundButton.Listener() {
            @Override
            public final void onClick() {
                if (self.listener != null) {
                    self.listener.onCtlClickCancel();
                }
            }
        });

        addView(this.controller, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        if (!StringChecker.isEmpty(skipLabel)) {
            this.controller.setSkipText(skipLabel);
        }
    }

    /**
     * Both onPrepared and onUnmuted come here, so each prepared video starts with sound on and the
     * controller showing the unmuted icon.
     */
    private void handleUnmute() {
        this.videoView.unmute();
        if (controller != null) {
            controller.showUnmutedIcon();
        }

        if (listener != null) {
            listener.onUnmuted();
        }
    }

    /**
     * Releases the player, destroys the controller, recycles the thumbnail bitmap and detaches
     * this view. The fields are nulled afterwards, so seekTo, pause, isVideoPlaying and setMode,
     * which use videoView without a null check, must be called before this.
     */
    public final void release() {
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (controller != null) {
            controller.destroy();
            controller = null;
        }

        if (thumbnailView != null) {
            Drawable drawable = thumbnailView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            thumbnailView.setImageDrawable(null);
            thumbnailView = null;
        }

        listener = null;

        ViewUtils.removeFromParent(this);
    }

    public final void setMode(int type) {
        videoView.setMode(3);
    }

    @Override
    public final void onProgress(int position, int duration) {
        if (listener != null) {
            listener.onProgress(position, duration);
        }
    }

    @Override
    public final void onClickEvent(String type) {
        if (listener != null) {
            listener.onCtlClickEvent(type);
        }
    }

    public final void cacheImage(String imageUrl, String cacheDir) {
        // The image URL is checked and downloaded into the cache. A failed download is only
        // logged, and the poster path is set anyway.
        String fileName = CacheInitializer.getCachedPath(imageUrl, cacheDir);

        if (!CacheInitializer.isCached(imageUrl, cacheDir)) {
            if (!CacheInitializer.download(imageUrl, cacheDir, videoView.getHostContext())) {
                JsonParser.logError(VAMPPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }

        videoView.setPosterPath(fileName);
    }

    @Override
    public final void onError(VAMPPlayerError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public final void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public final void setVisibleState(boolean hideVideoView) {
        // Passes hideVideoView to showEndCard as its animatable flag, which chooses between the
        // install-button tag and the skip label.
        if (controller != null) {
            controller.showEndCard(hideVideoView);
        }

        if (videoView != null) {
            // The surface is made visible and rewound to the first frame, so a replay starts from
            // the beginning.
            videoView.setSurfaceVisibility(VISIBLE);
            videoView.seekTo(0);
        }

        if (thumbnailView != null) {
            // If the image file is missing, the thumbnail is cleared and imageLoaded stays false,
            // so the next call looks for the file again.
            if (!imageLoaded && imagePath != null && imagePath.length() > 0) {
                File file = new File(imagePath);
                if (file.exists()) {
                    thumbnailView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                    imageLoaded = true;
                } else {
                    thumbnailView.setImageBitmap(null);
                }
            }

            if (imageLoaded) {
                thumbnailView.setVisibility(VISIBLE);
            } else {
                thumbnailView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Seeks and then starts playback, so this also resumes a paused video.
     */
    public final void seekTo(int position) {
        videoView.seekTo(position);
        videoView.start();
    }

    public final boolean isVideoPlaying() {
        return videoView.isPlaying();
    }

    public final PlayerInfo getVideoView() {
        return videoView;
    }

    public final void setProgressText(int remainingTime) {
        if (controller != null) {
            // The remaining time is shown as plain decimal text on the sound button; 12 becomes
            // "12".
            controller.soundButton.setLabel("" + remainingTime);
        }
    }

    /**
     * Returns from the end-card state to playback: the controller shows its video controls, and
     * the surface and thumbnail are both hidden.
     */
    public final void hideThumbnail() {
        if (controller != null) {
            controller.showVideo();
        }
        if (videoView != null) {
            videoView.setSurfaceVisibility(INVISIBLE);
        }
        if (thumbnailView != null) {
            thumbnailView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public final void onBuffering(int percent) {
        if (listener != null) {
            listener.onBuffering(percent);
        }
    }

    /**
     * Does nothing when the video is not playing, so onPaused is only reported for a real pause,
     * with the position and duration taken right after pausing.
     */
    public final void pause() {
        if (!videoView.isPlaying()) {
            return;
        }

        videoView.pause();

        PlayerListener playerListener = listener;
        if (playerListener != null) {
            playerListener.onPaused(videoView.getCurrentPosition(), videoView.getDuration());
        }
    }

    @Override
    public final void onPrepared() {
        // The video is unmuted and rewound to 0 before the listener hears onPrepared.
        handleUnmute();
        videoView.seekTo(0);

        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public final void onCompleted() {
        if (listener != null) {
            listener.onCompleted(videoView.getDuration());
        }
    }

    @Override
    public final void onPlayUpdate() {
        if (listener != null) {
            listener.onPlayUpdate();
        }
    }

    @Override
    public final void onUnmuted() {
        handleUnmute();
    }

    @Override
    public final void onMuted() {
        this.videoView.mute();
        if (controller != null) {
            controller.showMutedIcon();
        }

        if (listener != null) {
            listener.onMuted();
        }
    }

    /**
     * Receives player and controller events from this view; every callback is skipped while no
     * listener is set.
     */
    public interface PlayerListener {
        void onPrepared();

        void onPaused(int position, int duration);

        void onCompleted(int duration);

        void onError(VAMPPlayerError vampPlayerError);

        void onProgress(int position, int duration);

        void onPlayUpdate();

        void onBuffering(int percent);

        void onMuted();

        void onUnmuted();

        void onCtlClickOptOutLink();

        void onCtlClickCancel();

        void onCtlClickEvent(String clickId);
    }
}
