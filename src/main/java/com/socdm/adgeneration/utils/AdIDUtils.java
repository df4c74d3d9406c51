/*
 * Keeps advertising ID state in static volatile fields, so values written on a worker thread are
 * seen by readers on other threads. fetch clears fetchFinished and starts a new thread running
 * AdvertisingIdFetchTask. The package-private fields and setFetchFinished let code in this package
 * record the outcome.
 */
package com.socdm.adgeneration.utils;

import android.content.Context;

/**
 * The advertising ID and its limit-tracking flag, fetched once off the main thread.
 */
public class AdIDUtils {
  static volatile String advertisingId;
  static volatile boolean limitAdTrackingEnabled;
  private static volatile boolean fetchFinished;

  public static void fetch(Context context) {
    fetchFinished = false;
    // The application context is passed so that the new thread holds no reference to an activity.
    new Thread(new AdvertisingIdFetchTask(context.getApplicationContext())).start();
  }

  public static String getAdvertisingId() {
    return advertisingId;
  }

  public static boolean isLimitAdTrackingEnabled() {
    return limitAdTrackingEnabled;
  }

  public static boolean isFetchFinished() {
    return fetchFinished;
  }

  static void setFetchFinished(boolean finished) {
    fetchFinished = finished;
  }

  static void traceFromException(Throwable t) {
    LogUtils.w("Advertising ID not available: " + t);
  }
}
