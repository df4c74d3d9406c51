package com.socdm.adgeneration.video.view;

/**
 * Folds the information label back into the icon a while after it was expanded.
 */
class InformationIconHideTask implements Runnable {
  private final VastInformationTouchListener listener;

  InformationIconHideTask(VastInformationTouchListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    // Fades the label while collapsing it back to zero width, leaving the icon.
    listener.iconView.labelView.startAnimation(listener.fadeOut);
    VastInformationIconView.collapseLabel(listener.iconView);
  }
}
