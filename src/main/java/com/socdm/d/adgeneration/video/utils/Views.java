/*
 * Detaches a view from its parent; null views and views whose parent is not a ViewGroup are left
 * as they are.
 */
package com.socdm.d.adgeneration.video.utils;

import android.view.View;
import android.view.ViewGroup;

public class Views {
  public static void removeFromParent(View view) {
    if (view != null && view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }
}
