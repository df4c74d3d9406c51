/*
 * Dismisses the manager's interstitial and keeps its ad listener attached.
 */
package com.socdm.adgeneration.plugin.unity;

class InterstitialDismissTask implements Runnable {
  final ADGNativeManager manager;

  InterstitialDismissTask(ADGNativeManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    manager.interstitial.dismiss();
  }
}
