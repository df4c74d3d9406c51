/*
 * Looks up the Google advertising ID and the limit-ad-tracking flag, and stores both in static
 * fields of AdIDUtils. Any listed failure is only traced. The fetch-finished flag is set in every
 * case.
 */
package com.socdm.adgeneration.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

final class AdvertisingIdFetchTask implements Runnable {
  private Context context;

  AdvertisingIdFetchTask(Context context) {
    this.context = context;
  }

  @Override
  public final void run() {
    try {
      AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
      // An empty ID is not stored, so any value AdIDUtils already holds is kept; the tracking flag
      // is stored either way.
      if (advertisingIdInfo.getId().length() > 0) {
        AdIDUtils.advertisingId = advertisingIdInfo.getId();
      }
      AdIDUtils.limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
    } catch (NoClassDefFoundError e) {
      AdIDUtils.traceFromException(e);
    } catch (IOException e) {
      AdIDUtils.traceFromException(e);
    } catch (GooglePlayServicesRepairableException e) {
      AdIDUtils.traceFromException(e);
    } catch (GooglePlayServicesNotAvailableException e) {
      AdIDUtils.traceFromException(e);
    } catch (SecurityException e) {
      AdIDUtils.traceFromException(e);
    } catch (NullPointerException e) {
      AdIDUtils.traceFromException(e);
    } finally {
      AdIDUtils.setFetchFinished(true);
    }
  }
}
