/*
 * Wraps a MediaPlayer in a SurfaceView and tracks two states: currentState, what the player is
 * doing, and targetState, what was last asked for. setVideoPath prepares asynchronously; a start
 * called meanwhile only sets targetState, and the prepared callback starts playback if it is still
 * PLAYING. Surface callbacks attach and detach the display as the surface appears and goes away,
 * so a path can be set before the surface exists.
 */
package com.socdm.adgeneration.video.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.socdm.adgeneration.utils.LogUtils;

import java.io.IOException;

/**
 * Plays one video file through its own MediaPlayer. A start asked for before the player is
 * prepared runs once it is.
 */
class VideoView extends SurfaceView implements SurfaceHolder.Callback {
  static final int STATE_ERROR = -1;
  static final int STATE_IDLE = 0;
  static final int STATE_PREPARING = 1;
  static final int STATE_PREPARED = 2;
  static final int STATE_PLAYING = 3;
  static final int STATE_PAUSED = 4;
  static final int STATE_PLAYBACK_COMPLETED = 5;

  interface OnCompletionListener {
    void onCompletion();
  }

  int currentState = STATE_IDLE;
  int targetState = STATE_IDLE;
  OnCompletionListener onCompletionListener;
  private MediaPlayer mediaPlayer;

  VideoView(Context context) {
    super(context);
    getHolder().addCallback(this);
  }

  void setVideoPath(String path) {
    // A player from an earlier path is released first, so the view holds at most one MediaPlayer.
    release();
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(player -> {
      currentState = STATE_PREPARED;
      if (targetState == STATE_PLAYING) {
        start();
      }
    });
    mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
    // Returning true marks the error handled; with both states ERROR, start no longer reaches the
    // player until a new path is set.
    mediaPlayer.setOnErrorListener((player, what, extra) -> {
      LogUtils.e("Video error " + what + "/" + extra);
      currentState = STATE_ERROR;
      targetState = STATE_ERROR;
      return true;
    });
    try {
      mediaPlayer.setDataSource(path);
      // Without a valid surface yet, surfaceCreated attaches the display later.
      if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
        mediaPlayer.setDisplay(getHolder());
      }
      mediaPlayer.prepareAsync();
      // Set only after prepareAsync returns; if setDataSource or prepareAsync throws, the state is
      // ERROR instead.
      currentState = STATE_PREPARING;
    } catch (IOException | RuntimeException e) {
      LogUtils.e("Cannot open video " + path + ": " + e);
      currentState = STATE_ERROR;
    }
  }

  boolean isPlaying() {
    return currentState == STATE_PLAYING;
  }

  void start() {
    // Only a prepared or paused player is started; in any other state just the request is
    // recorded.
    if (currentState == STATE_PREPARED || currentState == STATE_PAUSED) {
      mediaPlayer.start();
      setKeepScreenOn(true);
      currentState = STATE_PLAYING;
    }
    // Once playback has completed, neither start nor pause changes targetState.
    if (currentState != STATE_PLAYBACK_COMPLETED) {
      targetState = STATE_PLAYING;
    }
  }

  void pause() {
    if (currentState == STATE_PLAYING) {
      mediaPlayer.pause();
      currentState = STATE_PAUSED;
    }
    if (currentState != STATE_PLAYBACK_COMPLETED) {
      targetState = STATE_PAUSED;
    }
  }

  /** End of playback: the screen may turn off again. */
  void onPlaybackComplete() {
    setKeepScreenOn(false);
  }

  void release() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
      // targetState is kept, so a start requested before the next preparation still applies.
      currentState = STATE_IDLE;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (mediaPlayer != null) {
      mediaPlayer.setDisplay(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (mediaPlayer != null) {
      // The player keeps its state but has no output until surfaceCreated sets a new display.
      mediaPlayer.setDisplay(null);
    }
  }
}
