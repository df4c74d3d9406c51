/*
 * Forwards VastPlayer start and completion events to the listener the task's manager holds at the
 * moment of each event, so a listener set later still hears them; a null listener drops the event.
 */
package com.socdm.adgeneration.video;

import com.socdm.adgeneration.video.view.VastPlayer;

/**
 * Relays the player's video events to the app's listener.
 */
class VastVideoEventListener implements VastPlayer.VastPlayerListener {
  private final AdViewSetupTask task;

  VastVideoEventListener(AdViewSetupTask task) {
    this.task = task;
  }

  @Override
  public void onStartVideo() {
    if (task.adManager.listener != null) {
      task.adManager.listener.onStartVideo();
    }
  }

  @Override
  public void onCompleteVideo() {
    if (task.adManager.listener != null) {
      task.adManager.listener.onCompleteVideo();
    }
  }
}
