/*
 * Static helpers that convert dp sizes to pixels using the given display metrics, and return
 * Unity's current activity.
 */
package com.socdm.adgeneration.plugin.unity;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.unity3d.player.UnityPlayer;

class UnityDisplayUtils {
  UnityDisplayUtils() {
  }

  /**
   * Converts dp to pixels; for example 50 at density 2.0
   * gives 100, with the fraction truncated.
   */
  static int toPixels(DisplayMetrics metrics, int value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
  }

  static Activity getActivity() {
    return UnityPlayer.currentActivity;
  }


  /**
   * Converts element by element into a new array of the same length, so the input is left
   * unchanged; for example {320, 50} at density 2.0 gives {640, 100}, and an empty array gives an
   * empty array.
   */
  static int[] toPixelArray(DisplayMetrics metrics, int[] value) {
    int[] result = new int[value.length];
    for (int cnt = 0; cnt < value.length; cnt++) {
      result[cnt] = toPixels(metrics, value[cnt]);
    }
    return result;
  }
}
