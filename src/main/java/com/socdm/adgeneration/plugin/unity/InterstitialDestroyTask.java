/*
 * Dismisses the manager's interstitial and then clears its ad listener, so no further callbacks
 * reach it.
 */
package com.socdm.adgeneration.plugin.unity;

class InterstitialDestroyTask implements Runnable {
  final ADGNativeManager manager;

  InterstitialDestroyTask(ADGNativeManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    manager.interstitial.dismiss();
    manager.interstitial.setAdListener(null);
  }
}
