/*
 * Forwards viewability changes to the player: true goes to the static VastPlayer.onViewable, false
 * goes to the instance method onNotViewable.
 */
package com.socdm.adgeneration.video.view;

import com.socdm.adgeneration.utils.Viewability;

class VastPlayerViewabilityListener implements Viewability.ViewabilityListener {
  private VastPlayer player;

  VastPlayerViewabilityListener(VastPlayer vastPlayer) {
    this.player = vastPlayer;
  }

  @Override
  public void onChange(boolean isViewable) {
    if (isViewable) {
      VastPlayer.onViewable(this.player);
    } else {
      this.player.onNotViewable();
    }
  }
}
