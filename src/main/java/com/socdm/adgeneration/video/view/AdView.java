/*
 * Holds a VastPlayer that fills it, built from the manager's active ad, that ad's cached file path
 * and the label setting.
 */
package com.socdm.adgeneration.video.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.socdm.adgeneration.video.ADGPlayerAdManager;
import com.socdm.adgeneration.video.AdViewSettings;

/**
 * The view an ad plays in: the manager's ready ad in a VastPlayer.
 */
public class AdView extends FrameLayout {
  private final VastPlayer vastPlayer;

  public AdView(Context context, ADGPlayerAdManager manager, AdViewSettings settings) {
    super(context);
    // The manager must hold an active ad at this point, since getActiveAdPath reads its best media
    // file.
    vastPlayer = new VastPlayer(context, manager.getActiveAd(), manager.getActiveAdPath(), settings.informationLabelEnabled);
    addView(vastPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public VastPlayer getVastPlayer() {
    return vastPlayer;
  }
}
