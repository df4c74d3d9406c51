/*
 * Handles touches on the VAST information icon. When the label is enabled and collapsed, a press
 * expands it. Any other press collapses the label and performs the click with the stored label.
 */
package com.socdm.adgeneration.video.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.socdm.d.adgeneration.nativead.icon.ADGAnimation;

class VastInformationTouchListener implements View.OnTouchListener {
  final VastInformationIconView iconView;
  private String label;
  private ADGAnimation fadeIn;
  final ADGAnimation fadeOut;

  VastInformationTouchListener(VastInformationIconView iconView, String label, ADGAnimation fadeIn, ADGAnimation fadeOut) {
    this.iconView = iconView;
    this.label = label;
    this.fadeIn = fadeIn;
    this.fadeOut = fadeOut;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Actions other than ACTION_DOWN are consumed and ignored.
    if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
      if (this.iconView.labelEnabled) {
        this.iconView.labelView.clearAnimation();
        // A width of 0 or less is taken as the collapsed state. The first press fades the label
        // in, swaps it for the icon and posts a hide task after 3000 ms on the calling thread's
        // Handler. It then returns early without clicking.
        if (this.iconView.labelView.getWidth() <= 0) {
          this.iconView.labelView.startAnimation(this.fadeIn);
          this.iconView.setVisible(this.iconView.labelView, true);
          this.iconView.setVisible(this.iconView.iconImageView, false);
          new Handler().postDelayed(new InformationIconHideTask(this), 3000L);
          return true;
        }
      }
      // Reached when the label is disabled or already showing, so a second press within the window
      // acts as the click.
      VastInformationIconView.collapseLabel(this.iconView);
      VastInformationIconView.handleClick(this.iconView, view, this.label);
    }
    return true;
  }
}
