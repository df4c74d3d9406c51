/*
 * Tries to show the manager's interstitial from a Runnable.
 */
package com.socdm.adgeneration.plugin.unity;

import com.unity3d.player.UnityPlayer;

class InterstitialShowTask implements Runnable {
  final ADGNativeManager manager;

  InterstitialShowTask(ADGNativeManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    // When show() reports failure, the Unity object still receives an ADGInterstitialClose
    // message, so the Unity side is not left waiting for an ad that never appeared.
    if (!manager.interstitial.show()) {
      UnityPlayer.UnitySendMessage(manager.gameObjectName, "ADGInterstitialClose", "ADGInterstitialClose from Android OS " + this.manager.messageSuffix);
    }
  }
}
