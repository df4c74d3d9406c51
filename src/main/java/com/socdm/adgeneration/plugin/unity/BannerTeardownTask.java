/*
 * Hides the manager's banner view, stops it and removes its ad listener, all in one Runnable.
 */
package com.socdm.adgeneration.plugin.unity;

import android.view.View;

class BannerTeardownTask implements Runnable {
  final ADGNativeManager manager;

  BannerTeardownTask(ADGNativeManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    this.manager.bannerView.setVisibility(View.INVISIBLE);
    this.manager.bannerView.stop();
    this.manager.bannerView.setAdListener(null);
  }
}
