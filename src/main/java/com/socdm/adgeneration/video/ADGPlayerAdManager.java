/*
 * Drives one video ad from request to playback. load resets state, then on a background thread
 * waits for the ad ID fetch, requests the location's VAST XML and parses it. Back on the main
 * thread it stores the ad as activeAd and starts a CachingDownloadTask for its best media file.
 * play hands the container to AdViewSetupTask on the UI thread, and reset clears the ad, its view
 * and the measurement session. Managers whose activities share a cache folder share one
 * DiskLruCache through CACHES.
 */
package com.socdm.adgeneration.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.socdm.adgeneration.utils.AdIDUtils;
import com.socdm.adgeneration.utils.LogUtils;
import com.socdm.adgeneration.video.cache.CachingDownloadTask;
import com.socdm.adgeneration.video.cache.DiskLruCache;
import com.socdm.adgeneration.video.view.AdView;
import com.socdm.d.adgeneration.video.utils.Views;
import com.socdm.d.adgeneration.video.vast.VastAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import b.c.a.a.b.b.a.AdSession;
import b.c.a.a.b.b.a.Measurement;

/**
 * Created by the app: loads one VAST ad for a location, caches its media, tells the listener when
 * it is ready, and plays it into a container.
 */
public class ADGPlayerAdManager {
  static final String AD_REQUEST_URL = "https://cdn.example/adg/%s.xml";
  /**
   * 50 × 1024 × 1024 = 52,428,800 bytes, the size limit passed to DiskLruCache.open.
   */
  static final long CACHE_SIZE = 50L * 1024 * 1024;
  /** One cache per folder in the process, shared by every manager. */
  static final Map<File, DiskLruCache> CACHES = new HashMap<>();

  final Activity activity;
  final Context context;
  final String locationId;
  final DiskLruCache cache;
  ADGPlayerAdListener listener;
  VastAd activeAd;
  boolean ready;
  AdView adView;
  ViewGroup container;
  AdViewSettings adViewSettings = new AdViewSettings();
  AdSession measurementSession;
  /**
   * Application callbacks fire for every activity in the app, so each method first checks that the
   * activity is this manager's own.
   */
  final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
    public void onActivityCreated(Activity a, Bundle state) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityResumed(Activity a) {
      if (a == activity && adView != null) {
        adView.getVastPlayer().resume();
      }
    }
    public void onActivityPaused(Activity a) {
      if (a == activity && adView != null) {
        adView.getVastPlayer().pause();
      }
    }
    public void onActivityStopped(Activity a) { }
    public void onActivitySaveInstanceState(Activity a, Bundle state) { }
    public void onActivityDestroyed(Activity a) {
      if (a == activity) {
        reset();
      }
    }
  };

  public ADGPlayerAdManager(Activity activity, String locationId) throws IOException {
    this.activity = activity;
    this.context = activity;
    this.locationId = locationId;
    File directory = new File(activity.getCacheDir(), "adg-video");
    // Synchronizing makes the check and put one step, so managers built at once on different
    // threads open a folder's cache a single time; File equality compares paths. If open throws,
    // nothing is stored and the constructor throws.
    synchronized (CACHES) {
      if (!CACHES.containsKey(directory)) {
        CACHES.put(directory, DiskLruCache.open(directory, CACHE_SIZE));
      }
      this.cache = CACHES.get(directory);
    }
    AdIDUtils.fetch(activity);
  }

  public void setAdListener(ADGPlayerAdListener listener) {
    this.listener = listener;
  }

  public void setAdViewSettings(AdViewSettings settings) {
    this.adViewSettings = settings;
  }

  /**
   * Requests the location's VAST ad, once the ad ID fetch has finished, then caches its media; the
   * listener hears ready or failed.
   */
  public void load() {
    // Reset first, so isReady is false and any earlier view is gone while the new request runs.
    reset();
    new Thread(() -> {
      VastAd ad;
      try {
        while (!AdIDUtils.isFetchFinished()) {
          Thread.sleep(10);
        }
        String url = String.format(AD_REQUEST_URL, locationId);
        // The ID is added only when one exists and limited ad tracking is off, as a query of
        // ?adid= followed by the ID.
        if (AdIDUtils.getAdvertisingId() != null && !AdIDUtils.isLimitAdTrackingEnabled()) {
          url += "?adid=" + AdIDUtils.getAdvertisingId();
        }
        ad = VastAd.load(url);
      } catch (IOException | InterruptedException e) {
        LogUtils.e("Ad request failed: " + e);
        ad = null;
      }
      // ad is assigned in both try and catch, so it is not effectively final; this copy is what
      // the lambda can capture.
      VastAd loaded = ad;
      // Posting to the main looper keeps activeAd, the listener calls and the download start on
      // the main thread.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (loaded == null) {
          onFailedToPlayAd(ADGPlayerError.NO_AD);
          return;
        }
        activeAd = loaded;
        // bestMediaFile cannot run out of files here, because parse returns null for an ad without
        // media files.
        new CachingDownloadTask(cache, bestMediaFile(loaded).url, new CacheDownloadListener(this, loaded)).execute();
      });
    }).start();
  }

  public boolean isReady() {
    return ready && activeAd != null;
  }

  public void play(ViewGroup container) {
    activity.runOnUiThread(new AdViewSetupTask(this, this, container));
  }

  /**
   * Drops the ad and its view; a download still running is then ignored.
   */
  public void reset() {
    activeAd = null;
    ready = false;
    Views.removeFromParent(adView);
    adView = null;
    if (measurementSession != null) {
      measurementSession.a();
      measurementSession = null;
    }
    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
  }

  public VastAd getActiveAd() {
    return activeAd;
  }

  public String getActiveAdPath() {
    return bestMediaFile(activeAd).diskUrl;
  }

  void onReadyToPlayAd() {
    // ready is set before the listener runs, so an isReady call from inside the callback already
    // returns true.
    ready = true;
    if (listener != null) {
      listener.onReadyToPlayAd();
    }
  }

  void onFailedToPlayAd(ADGPlayerError error) {
    if (listener != null) {
      listener.onFailedToPlayAd(error);
    }
  }

  /** Prefers an MP4 file. */
  static VastAd.MediaFile bestMediaFile(VastAd ad) {
    // List order decides: for files typed webm, mp4, mp4 the second entry is returned; with no mp4
    // at all, the first entry is.
    for (VastAd.MediaFile file : ad.mediaFiles) {
      if ("video/mp4".equals(file.type)) {
        return file;
      }
    }
    return ad.mediaFiles.get(0);
  }

  static boolean updateBestMediaFileDiskUrl(ADGPlayerAdManager manager, VastAd ad) {
    VastAd.MediaFile file = bestMediaFile(ad);
    try {
      // The key is the SHA-1 hex of the remote URL, the same key CachingDownloadTask stores under;
      // get returns null when the entry is missing or the cache is closed.
      File cached = manager.cache.get(DiskLruCache.keyOf(file.url));
      file.diskUrl = cached == null ? null : cached.getAbsolutePath();
    } catch (IOException e) {
      file.diskUrl = null;
    }
    return file.diskUrl != null;
  }

  /** The view is in its container: viewability sampling, and with it playback, can begin. */
  static void onAdViewAttached(ADGPlayerAdManager manager) {
    manager.adView.getVastPlayer().startViewability();
  }

  /** Starts a measurement session with the ad's verification scripts over the ad view. */
  static void setupVerifications(ADGPlayerAdManager manager) {
    if (manager.measurementSession != null) {
      manager.measurementSession.a();
    }
    Measurement.activate(manager.context);
    List<String> scripts = new ArrayList<>();
    // Requires activeAd and adView; each verification adds its script URL, keeping the ad's order.
    for (VastAd.Verification verification : manager.activeAd.getVerifications()) {
      scripts.add(verification.scriptUrl);
    }
    manager.measurementSession = AdSession.createAdSession(scripts, "");
    manager.measurementSession.registerAdView(manager.adView);
    manager.measurementSession.start();
  }
}
