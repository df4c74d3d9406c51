package com.socdm.adgeneration.utils;

import android.util.Log;

/**
 * Log output of the ADG video ads under one tag.
 */
public class LogUtils {
  /**
   * All three levels share this tag, so filtering on "ADG" shows every message.
   */
  static final String TAG = "ADG";

  public static void v(String message) {
    Log.v(TAG, message);
  }

  public static void w(String message) {
    Log.w(TAG, message);
  }

  public static void e(String message) {
    Log.e(TAG, message);
  }
}
