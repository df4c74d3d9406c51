/*
 * Plays one video on a SurfaceView through a MediaPlayer that each setVideoPath call creates, with
 * an ImageView poster stacked above it. Preparation is asynchronous: start and seekTo called
 * before onPrepared only record startPending or seekPending, and the prepared callback applies the
 * seek first and then the start. While the video plays, progressTick reposts itself on the main
 * looper to report position and duration. Completion, errors, pause and release remove it. Before
 * preparation, isPlaying, getCurrentPosition and getDuration return false or 0 instead of touching
 * the player.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * The video: a surface with its own MediaPlayer, and a poster over it. A start or seek asked for
 * before the video is prepared happens once it is. While it plays, the listener hears its
 * progress every PROGRESS_INTERVAL_MS.
 */
public class PlayerInfo extends FrameLayout implements SurfaceHolder.Callback {
    static final long PROGRESS_INTERVAL_MS = 250;

    public interface VideoViewListener {
        void onPrepared();

        void onCompleted();

        void onError(VAMPPlayerError error);

        /** Position and duration, in ms. */
        void onProgress(int position, int duration);

        void onBuffering(int percent);

        void onPlayUpdate();
    }

    private final SurfaceView surface;
    private final ImageView poster;
    /**
     * On the main looper, so progress and posted errors reach the listener on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private VideoViewListener listener;
    private boolean prepared;
    private boolean startPending;
    /**
     * -1 means no pending seek; 0 is a valid position, hence the >= 0 test.
     */
    private int seekPending = -1;
    private boolean soundOn = true;
    private int bufferedPercent;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts only while the video plays, so a pause or stop ends the chain by
            // itself.
            if (isPlaying()) {
                if (listener != null) {
                    listener.onProgress(getCurrentPosition(), getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public PlayerInfo(Context context) {
        super(context);
        surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        poster = new ImageView(context);
        poster.setBackgroundColor(Color.BLACK);
        poster.setVisibility(INVISIBLE);
        addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setVideoPath(String path) {
        // Frees the previous player and clears prepared, so calls made before the new video is
        // ready are held as pending.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (listener != null) {
                listener.onPrepared();
            }
            // The seek runs before the start, so playback begins at the position that was asked
            // for.
            if (seekPending >= 0) {
                seekTo(seekPending);
            }
            if (startPending) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(player -> {
            handler.removeCallbacks(progressTick);
            if (listener != null) {
                listener.onCompleted();
            }
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            handler.removeCallbacks(progressTick);
            if (listener != null) {
                listener.onError(VAMPPlayerError.UNSPECIFIED);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mediaPlayer.setOnBufferingUpdateListener((player, percent) -> {
            bufferedPercent = percent;
            if (listener != null) {
                listener.onBuffering(percent);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Posted rather than called directly, so the listener hears of the failure after
            // setVideoPath has returned.
            handler.post(() -> {
                if (listener != null) {
                    listener.onError(VAMPPlayerError.FILE_NOT_FOUND);
                }
            });
        }
    }

    /** How the video fits the view; there is one way, filling it. */
    public void setMode(int mode) {
    }

    public void start() {
        if (!prepared) {
            startPending = true;
            return;
        }
        startPending = false;
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            // Removing the tick before posting it keeps a single progress chain running.
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
            if (listener != null) {
                listener.onPlayUpdate();
            }
        }
    }

    public void pause() {
        // Also cancels a start that is still waiting for preparation.
        startPending = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTick);
        }
    }

    public void seekTo(int position) {
        if (!prepared) {
            seekPending = position;
            return;
        }
        seekPending = -1;
        mediaPlayer.seekTo(position);
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** How much of the video is buffered, in ms. */
    public int getBuffered() {
        // Example: a duration of 20000 ms with 40 percent buffered gives 8000 ms; it is 0 before
        // preparation.
        return getDuration() * bufferedPercent / 100;
    }

    public void mute() {
        soundOn = false;
        // With no player, only soundOn records the choice.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    public void unmute() {
        soundOn = true;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1f, 1f);
        }
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void release() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // After this, start and seekTo are held as pending until a new video is prepared.
        prepared = false;
    }

    public Context getHostContext() {
        return getContext();
    }

    /** The picture shown over the video on the end card. */
    public void setPosterPath(String path) {
        poster.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path));
    }

    public void setSurfaceVisibility(int visibility) {
        // Shows or hides the poster over the surface; the surface itself stays as it is.
        poster.setVisibility(visibility);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // The player draws only once it has a live surface.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Detaches the display so the player no longer draws to a destroyed surface.
            mediaPlayer.setDisplay(null);
        }
    }
}
