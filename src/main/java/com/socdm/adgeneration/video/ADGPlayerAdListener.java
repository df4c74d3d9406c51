package com.socdm.adgeneration.video;

/**
 * The app's listener of a video ad; called on the main thread.
 */
public interface ADGPlayerAdListener {
  void onReadyToPlayAd();

  /**
   * Called instead of onReadyToPlayAd, with NO_AD when no ad could be loaded.
   */
  void onFailedToPlayAd(ADGPlayerError error);

  void onStartVideo();

  void onCompleteVideo();
}
