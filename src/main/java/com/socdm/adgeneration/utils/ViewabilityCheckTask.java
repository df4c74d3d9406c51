/*
 * Runs one viewability tick for a view. It moves the shared Viewability state between unmeasured,
 * inView and outView, counts consecutive visible ticks and calls the listener.
 */
package com.socdm.adgeneration.utils;

import android.view.View;

class ViewabilityCheckTask implements Runnable {
  private Viewability.ViewabilityUpdateTask viewabilityTask;
  private View view;

  ViewabilityCheckTask(Viewability.ViewabilityUpdateTask viewabilityTask, View view) {
    this.viewabilityTask = viewabilityTask;
    this.view = view;
  }

  @Override
  public void run() {
    // Once the update task is stopped, queued ticks return here without touching state.
    if (!this.viewabilityTask.running) {
      LogUtils.v("Viewability not running");
      return;
    }

    if (Viewability.isViewable(this.viewabilityTask.viewability, this.view)) {
      switch (this.viewabilityTask.viewability.viewableState) {
        // unmeasured and outView fall through into inView on purpose, so the first visible tick
        // also counts when a notification is pending.
        case unmeasured:
        case outView:
          this.viewabilityTask.viewability.viewableState = Viewability.ViewableState.inView;
        case inView:
          if (this.viewabilityTask.viewability.notifyPending) {
            this.viewabilityTask.viewability.inViewCount++;
          }
          break;
      }
      // Example with requiredInViewCount 2 and notifyPending true: two visible ticks in a row
      // raise inViewCount to 2, which calls onChange(true) once and clears notifyPending.
      if (this.viewabilityTask.viewability.requiredInViewCount <= this.viewabilityTask.viewability.inViewCount && this.viewabilityTask.viewability.notifyPending) {
        this.viewabilityTask.viewability.listener.onChange(true);
        this.viewabilityTask.viewability.notifyPending = false;
      }
    } else {
      // Leaving view resets the count and re-arms notifyPending. An already outView state is left
      // alone, so onChange(false) fires once per exit.
      switch (this.viewabilityTask.viewability.viewableState) {
        case unmeasured:
        case inView:
          this.viewabilityTask.viewability.viewableState = Viewability.ViewableState.outView;
          this.viewabilityTask.viewability.inViewCount = 0;
          this.viewabilityTask.viewability.notifyPending = true;
          this.viewabilityTask.viewability.listener.onChange(false);
      }
    }
  }
}
