/*
 * Lays out a label and a square icon side by side, with the label hidden until a touch shows it.
 * Visibility works through widths: a hidden child gets width 0 so it takes no room, a shown label
 * wraps its text and a shown icon is as wide as it is tall. Touches go to a
 * VastInformationTouchListener built with 300 ms fade-in and fade-out animations, and
 * collapseLabel is what InformationIconHideTask runs after fading the label out.
 */
package com.socdm.adgeneration.video.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.socdm.d.adgeneration.nativead.icon.ADGAnimation;

/**
 * The VAST information icon: a tap shows its label first (when enabled), a further tap opens the
 * information page.
 */
class VastInformationIconView extends LinearLayout {
  static final int ICON_SIZE_DP = 20;

  final boolean labelEnabled;
  final TextView labelView;
  final ImageView iconImageView;

  VastInformationIconView(Context context, String clickUrl, boolean labelEnabled) {
    super(context);
    this.labelEnabled = labelEnabled;
    // Dips to pixels, truncated: on a 2.75 density screen 20 × 2.75 = 55 px.
    int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
    labelView = new TextView(context);
    labelView.setText("Information");
    labelView.setTextColor(Color.WHITE);
    labelView.setBackgroundColor(Color.DKGRAY);
    // Width 0 from the start, matching the hidden state set below.
    addView(labelView, new LayoutParams(0, size));
    iconImageView = new ImageView(context);
    iconImageView.setBackgroundColor(Color.LTGRAY);
    addView(iconImageView, new LayoutParams(size, size));
    setVisible(labelView, false);
    setOnTouchListener(new VastInformationTouchListener(this, clickUrl, new ADGAnimation(0f, 1f, 300), new ADGAnimation(1f, 0f, 300)));
  }

  /**
   * A hidden child keeps no width, so a collapsed label measures 0 wide.
   */
  void setVisible(View view, boolean visible) {
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    // INVISIBLE alone would keep the child's space; the width change is what frees it.
    params.width = visible ? (view == labelView ? LayoutParams.WRAP_CONTENT : params.height) : 0;
    view.setLayoutParams(params);
    view.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  static void collapseLabel(VastInformationIconView iconView) {
    iconView.setVisible(iconView.labelView, false);
    iconView.setVisible(iconView.iconImageView, true);
  }

  static void handleClick(VastInformationIconView iconView, View touched, String clickUrl) {
    if (clickUrl != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
      // The flag lets startActivity open the page from a context that may not be an activity; a
      // null clickUrl opens nothing.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      touched.getContext().startActivity(intent);
    }
  }
}
