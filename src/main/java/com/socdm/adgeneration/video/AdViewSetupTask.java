/*
 * Builds and attaches the ad view when the manager is ready, and otherwise reports NO_AD. Setup
 * replaces any old view, places the new one in the given container and notifies the manager. It
 * also rebinds the activity lifecycle callbacks, hooks the VAST event listener and starts
 * verifications when the VAST ad lists any.
 */
package com.socdm.adgeneration.video;

import android.view.ViewGroup;

import com.google.android.gms.common.util.CollectionUtils;
import com.socdm.d.adgeneration.video.utils.Views;
import com.socdm.adgeneration.video.view.AdView;

class AdViewSetupTask implements Runnable {
  final ADGPlayerAdManager adManager;
  private ADGPlayerAdManager previousManager;
  private ViewGroup container;

  AdViewSetupTask(ADGPlayerAdManager adManager, ADGPlayerAdManager previousManager, ViewGroup container) {
    this.adManager = adManager;
    this.previousManager = previousManager;
    this.container = container;
  }

  @Override
  public void run() {
    if (this.adManager.isReady()) {
      // The old view is detached from its parent before being replaced, so the container never
      // holds two ad views.
      if (this.adManager.adView != null) {
        Views.removeFromParent(this.adManager.adView);
        this.adManager.adView = null;
      }

      this.adManager.adView = new AdView(this.adManager.context, this.previousManager, this.adManager.adViewSettings);
      this.adManager.container = this.container;
      // The view fills the container's width, and its height follows its content.
      this.adManager.container.addView(this.adManager.adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      ADGPlayerAdManager.onAdViewAttached(this.adManager);
      // Unregistering before registering keeps the callbacks registered once on the application,
      // even when setup runs again for the same manager.
      this.adManager.activity.getApplication().unregisterActivityLifecycleCallbacks(this.adManager.lifecycleCallbacks);
      this.adManager.activity.getApplication().registerActivityLifecycleCallbacks(this.adManager.lifecycleCallbacks);
      this.adManager.adView.getVastPlayer().setVastVideoEventListenerForManger(new VastVideoEventListener(this));

      // Verification setup runs only when the player, its VAST ad and a non-empty verification
      // list are all present.
      if (this.adManager.adView.getVastPlayer() != null && this.adManager.adView.getVastPlayer().getVastAd() != null && !CollectionUtils.isEmpty(this.adManager.adView.getVastPlayer().getVastAd().getVerifications())) {
        ADGPlayerAdManager.setupVerifications(this.adManager);
      }
    } else {
      this.adManager.onFailedToPlayAd(ADGPlayerError.NO_AD);
    }
  }
}
