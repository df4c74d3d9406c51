/*
 * Reasons passed to onFailedToPlayAd; load reports NO_AD when no ad was parsed.
 */
package com.socdm.adgeneration.video;

public enum ADGPlayerError {
  NO_AD,
  CACHE_SERVICE_ERROR
}
