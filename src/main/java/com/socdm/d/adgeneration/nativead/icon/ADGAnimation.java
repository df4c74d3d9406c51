/*
 * Fades a view's alpha linearly between two values over a set duration.
 */
package com.socdm.d.adgeneration.nativead.icon;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A fade of a view's alpha from one value to another.
 */
public class ADGAnimation extends Animation {
  private final float fromAlpha;
  private final float toAlpha;

  public ADGAnimation(float fromAlpha, float toAlpha, long durationMillis) {
    this.fromAlpha = fromAlpha;
    this.toAlpha = toAlpha;
    setDuration(durationMillis);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Fading 1 to 0, at interpolatedTime 0.25 the alpha is 1 + (0 − 1) × 0.25 = 0.75.
    t.setAlpha(fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);
  }
}
