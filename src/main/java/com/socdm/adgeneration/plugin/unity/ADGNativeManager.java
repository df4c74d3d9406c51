/*
 * Bridges calls from Unity to ADG banner and interstitial ads. Each public method gets the current
 * activity from UnityDisplayUtils and does its view work in a runnable passed to runOnUiThread.
 * That confines creating, changing and clearing the interstitial and bannerView fields to the UI
 * thread, in the order the calls were made. Ad events go back to Unity through UnityAdListener and
 * sendMessage.
 */
package com.socdm.adgeneration.plugin.unity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADGBanner;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGInterstitial;
import com.socdm.d.adgeneration.ADGListener;
import com.unity3d.player.UnityPlayer;

/**
 * Created by Unity's C#; every ad callback goes to the Unity object gameObjectName as a message
 * named "ADG" + ad kind + event, with the text "<name> from Android OS <messageSuffix>".
 */
public class ADGNativeManager {
  ADGInterstitial interstitial;
  ADGBanner bannerView;
  final String gameObjectName;
  final String messageSuffix;

  public ADGNativeManager(String gameObjectName, String messageSuffix) {
    this.gameObjectName = gameObjectName;
    this.messageSuffix = messageSuffix;
  }

  public void loadInterstitial(String locationId) {
    Activity activity = UnityDisplayUtils.getActivity();
    activity.runOnUiThread(() -> {
      interstitial = new ADGInterstitial(activity);
      interstitial.setLocationId(locationId);
      interstitial.setAdListener(new UnityAdListener("ADGInterstitial"));
      interstitial.preload();
    });
  }

  public void showInterstitial() {
    UnityDisplayUtils.getActivity().runOnUiThread(new InterstitialShowTask(this));
  }

  public void dismissInterstitial() {
    UnityDisplayUtils.getActivity().runOnUiThread(new InterstitialDismissTask(this));
  }

  public void destroyInterstitial() {
    UnityDisplayUtils.getActivity().runOnUiThread(new InterstitialDestroyTask(this));
    // Posted after the destroy task, so the task runs first and still sees the interstitial field
    // set.
    UnityDisplayUtils.getActivity().runOnUiThread(() -> interstitial = null);
  }

  /**
   * Places the banner in the current activity at (x, y) with the given size, all in dp.
   */
  public void loadBanner(String locationId, int x, int y, int width, int height) {
    Activity activity = UnityDisplayUtils.getActivity();
    // Converted on the calling thread before posting; px holds left, top, width and height in that
    // order, as the layout params below read it.
    int[] px = UnityDisplayUtils.toPixelArray(activity.getResources().getDisplayMetrics(), new int[] {x, y, width, height});
    activity.runOnUiThread(() -> {
      bannerView = new ADGBanner(activity);
      bannerView.setLocationId(locationId);
      bannerView.setAdListener(new UnityAdListener("ADGBanner"));
      // With FrameLayout params, the margins set the banner's offset from the top-left of the
      // content area it is added to.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px[2], px[3]);
      params.leftMargin = px[0];
      params.topMargin = px[1];
      activity.addContentView(bannerView, params);
      bannerView.start();
    });
  }

  public void hideBanner() {
    UnityDisplayUtils.getActivity().runOnUiThread(() -> bannerView.setVisibility(View.INVISIBLE));
  }

  public void destroyBanner() {
    UnityDisplayUtils.getActivity().runOnUiThread(new BannerTeardownTask(this));
    // The teardown task is posted first, and removing the view and clearing the field come in a
    // later post, so the task runs while bannerView is still set.
    UnityDisplayUtils.getActivity().runOnUiThread(() -> {
      ((ViewGroup) bannerView.getParent()).removeView(bannerView);
      bannerView = null;
    });
  }

  void sendMessage(String name) {
    // For example, with messageSuffix "x", a banner receive calls method "ADGBannerReceive" with
    // the text "ADGBannerReceive from Android OS x".
    UnityPlayer.UnitySendMessage(gameObjectName, name, name + " from Android OS " + messageSuffix);
  }

  static String errorName(ADGConsts.ADGErrorCode code) {
    // CASE_BY_ORDINAL maps the code's ordinal to a case number, and any entry outside 1 to 7 falls
    // through to FailedToReceiveAd.
    switch (ErrorCodeSwitchMap.CASE_BY_ORDINAL[code.ordinal()]) {
      case 1:
        return "NeedConnection";
      case 2:
        return "NoAd";
      case 3:
        return "CommunicationError";
      case 4:
        return "Unknown";
      case 5:
        return "TemplateFailed";
      case 6:
        return "ReceivedFiller";
      case 7:
        return "ExceedLimit";
      default:
        return "FailedToReceiveAd";
    }
  }

  class UnityAdListener extends ADGListener {
    final String kind;

    UnityAdListener(String kind) {
      this.kind = kind;
    }

    @Override
    public void onReceiveAd() {
      // Prefixed with kind, so banner and interstitial share this class but send different method
      // names.
      sendMessage(kind + "Receive");
    }

    @Override
    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
      // For example, kind "ADGBanner" and a code mapped to case 2 sends "ADGBannerNoAd".
      sendMessage(kind + errorName(code));
    }

    @Override
    public void onCloseInterstitial() {
      sendMessage(kind + "Close");
    }
  }
}
