/*
 * Marks the video view's current and target states as playback completed when the media player
 * finishes.
 */
package com.socdm.adgeneration.video.view;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
  private VideoView videoView;

  VideoCompletionListener(VideoView videoView) {
    this.videoView = videoView;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    // The check keeps completion handling from running twice.
    if (this.videoView.currentState != VideoView.STATE_PLAYBACK_COMPLETED) {
      this.videoView.currentState = VideoView.STATE_PLAYBACK_COMPLETED;
      this.videoView.targetState = VideoView.STATE_PLAYBACK_COMPLETED;
      // The states are set even without a listener, but onPlaybackComplete runs only when one is
      // set. It runs before the listener is told.
      if (this.videoView.onCompletionListener != null) {
        this.videoView.onPlaybackComplete();
        this.videoView.onCompletionListener.onCompletion();
      }
    }
  }
}
