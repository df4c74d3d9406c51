/*
 * Turns the outcome of a media cache download into either a ready or a failed playback signal for
 * the manager.
 */
package com.socdm.adgeneration.video;

import com.socdm.adgeneration.utils.LogUtils;
import com.socdm.adgeneration.video.cache.CachingDownloadTask;
import com.socdm.d.adgeneration.video.vast.VastAd;

class CacheDownloadListener implements CachingDownloadTask.CachingDownloadTaskListener {
  private ADGPlayerAdManager manager;
  private VastAd ad;

  CacheDownloadListener(ADGPlayerAdManager manager, VastAd ad) {
    this.manager = manager;
    this.ad = ad;
  }

  @Override
  public void onComplete(boolean isSuccess) {
    // A null activeAd means the manager was reset while the download ran. The result is then only
    // logged and no callback fires.
    if (this.manager.activeAd == null) {
      LogUtils.e("Already reset.");
    } else if (!isSuccess) {
      LogUtils.e("CachingDownloadTask error.");
      this.manager.onFailedToPlayAd(ADGPlayerError.CACHE_SERVICE_ERROR);
    } else if (ADGPlayerAdManager.updateBestMediaFileDiskUrl(this.manager, this.ad)) {
      this.manager.onReadyToPlayAd();
    } else {
      LogUtils.e("updateBestMediaFileDiskUrl error.");
      this.manager.onFailedToPlayAd(ADGPlayerError.CACHE_SERVICE_ERROR);
    }
  }
}
