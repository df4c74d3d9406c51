package com.socdm.adgeneration.video.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.socdm.adgeneration.utils.Viewability;
import com.socdm.d.adgeneration.video.vast.VastAd;

/**
 * Plays a cached VAST ad while it is in view, pauses it when it leaves, and sends the ad's
 * tracking events.
 */
public class VastPlayer extends FrameLayout {
  /** One second of 100 ms samples in view before playback starts. */
  static final int REQUIRED_IN_VIEW_COUNT = 10;

  public interface VastPlayerListener {
    void onStartVideo();

    void onCompleteVideo();
  }

  private final VastAd vastAd;
  final VideoView videoView;
  private final Viewability viewability;
  private VastPlayerListener listener;
  private boolean started;
  private boolean inView;

  public VastPlayer(Context context, VastAd vastAd, String mediaPath, boolean informationLabelEnabled) {
    super(context);
    this.vastAd = vastAd;
    videoView = new VideoView(context);
    addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Completion is tracked and relayed whatever the view state.
    videoView.onCompletionListener = () -> {
      vastAd.track("complete");
      if (listener != null) {
        listener.onCompleteVideo();
      }
    };
    videoView.setVideoPath(mediaPath);
    // The icon appears only when the ad gives a click-through for it.
    if (vastAd.iconClickThrough != null) {
      addView(new VastInformationIconView(context, vastAd.iconClickThrough, informationLabelEnabled),
          new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
    viewability = new Viewability(this, new VastPlayerViewabilityListener(this), REQUIRED_IN_VIEW_COUNT);
  }

  public void setVastVideoEventListenerForManger(VastPlayerListener listener) {
    this.listener = listener;
  }

  public VastAd getVastAd() {
    return vastAd;
  }

  public void startViewability() {
    viewability.start();
  }

  /** Playback starts on the first viewable report and resumes on later ones. */
  static void onViewable(VastPlayer player) {
    player.inView = true;
    // A finished video is not restarted by later viewable reports.
    if (player.videoView.currentState == VideoView.STATE_PLAYBACK_COMPLETED) {
      return;
    }
    // impression, start and onStartVideo fire once per player. Later reports track resume instead.
    if (!player.started) {
      player.started = true;
      player.vastAd.track("impression");
      player.vastAd.track("start");
      if (player.listener != null) {
        player.listener.onStartVideo();
      }
    } else {
      player.vastAd.track("resume");
    }
    // VideoView holds this start until the media is prepared.
    player.videoView.start();
  }

  void onNotViewable() {
    inView = false;
    pause();
  }

  /** The host activity paused; the ad stays in view or out of it as it was. */
  public void pause() {
    // Tracks pause only while playing, so repeated pauses send a single event.
    if (videoView.isPlaying()) {
      vastAd.track("pause");
    }
    videoView.pause();
  }

  /** The host activity resumed: playback goes on if it had started and the ad is in view. */
  public void resume() {
    // No start before the ad was first viewable, and none while it is out of view.
    if (started && inView) {
      onViewable(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops sampling and frees the MediaPlayer once the view leaves the window. setVideoPath is
    // never called again here, so playback cannot restart.
    viewability.stop();
    videoView.release();
  }
}
