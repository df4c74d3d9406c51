/*
 * Polls a view on the main thread to judge whether at least half of its area is visible. start
 * posts a ViewabilityUpdateTask. Every INTERVAL_MS that task posts a ViewabilityCheckTask for the
 * view and reposts itself. stop clears the task's running flag and removes its pending posts.
 * start calls stop first, so at most one polling chain is active per instance.
 */
package com.socdm.adgeneration.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Samples a view every INTERVAL_MS and tells the listener when it has been at least half in view
 * for requiredInViewCount samples in a row, and when it leaves the view.
 */
public class Viewability {
  static final long INTERVAL_MS = 100;
  static final double REQUIRED_RATIO = 0.5;

  public interface ViewabilityListener {
    void onChange(boolean isViewable);
  }

  enum ViewableState {
    unmeasured,
    inView,
    outView
  }

  final View view;
  final ViewabilityListener listener;
  final int requiredInViewCount;
  ViewableState viewableState = ViewableState.unmeasured;
  boolean notifyPending = true;
  int inViewCount;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ViewabilityUpdateTask updateTask;

  public Viewability(View view, ViewabilityListener listener, int requiredInViewCount) {
    this.view = view;
    this.listener = listener;
    this.requiredInViewCount = requiredInViewCount;
  }

  public void start() {
    stop();
    updateTask = new ViewabilityUpdateTask(this);
    mainHandler.post(updateTask);
  }

  public void stop() {
    if (updateTask != null) {
      // Clearing running as well as removing callbacks keeps a run that has already begun from
      // posting again.
      updateTask.running = false;
      mainHandler.removeCallbacks(updateTask);
      updateTask = null;
    }
  }

  static boolean isViewable(Viewability viewability, View view) {
    Rect rect = new Rect();
    // A hidden, detached or zero-sized view, or one with no visible rectangle on screen, is never
    // viewable.
    if (!view.isShown() || view.getWindowToken() == null || view.getWidth() <= 0 || view.getHeight() <= 0
        || !view.getGlobalVisibleRect(rect)) {
      return false;
    }
    // For example, a 200 by 100 view with a visible rectangle of 100 by 100 passes: 10000 >= 0.5 *
    // 20000.
    return (double) rect.width() * rect.height() >= REQUIRED_RATIO * view.getWidth() * view.getHeight();
  }

  class ViewabilityUpdateTask implements Runnable {
    volatile boolean running = true;
    final Viewability viewability;

    ViewabilityUpdateTask(Viewability viewability) {
      this.viewability = viewability;
    }

    @Override
    public void run() {
      if (running) {
        mainHandler.post(new ViewabilityCheckTask(this, view));
        mainHandler.postDelayed(this, INTERVAL_MS);
      }
    }
  }
}
