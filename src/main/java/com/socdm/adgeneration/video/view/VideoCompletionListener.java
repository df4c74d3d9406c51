package com.socdm.adgeneration.video.view;

import android.media.MediaPlayer;

/**
 * Marks the video completed once, even if the player calls back more than once.
 */
class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
  private VideoView videoView;

  VideoCompletionListener(VideoView VideoView) {
    this.videoView = VideoView;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    // State 5 is treated as completed; the check keeps completion handling from running twice.
    if (this.videoView.currentState != 5) {
      this.videoView.currentState = 5;
      this.videoView.targetState = 5;
      // With no completion listener, the state is still set but onPlaybackComplete is skipped too.
      if (this.videoView.onCompletionListener != null) {
        this.videoView.onPlaybackComplete();
        this.videoView.onCompletionListener.onCompletion();
      }
    }
  }
}
