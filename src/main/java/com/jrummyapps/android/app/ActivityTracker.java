/*
 * Tracks the foreground activity by listening to the app's activity lifecycle. register() attaches
 * the single shared instance. onActivityResumed records the activity, and onActivityPaused clears
 * it if the paused one is still the one recorded. The weak reference and the volatile field let
 * any thread read the latest value without keeping a finished activity alive.
 */
package com.jrummyapps.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that is resumed, without holding it from garbage collection.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  private static final ActivityTracker INSTANCE = new ActivityTracker();

  private volatile WeakReference<Activity> foreground;

  public static ActivityTracker getInstance() {
    return INSTANCE;
  }

  public static void register(Application application) {
    application.registerActivityLifecycleCallbacks(INSTANCE);
  }

  /** @return The resumed activity, or null when none is */
  public Activity getForegroundActivity() {
    WeakReference<Activity> ref = foreground;
    return ref == null ? null : ref.get();
  }

  @Override public void onActivityResumed(Activity activity) {
    // A later resume replaces the earlier activity whether or not that one has paused yet.
    foreground = new WeakReference<>(activity);
  }

  @Override public void onActivityPaused(Activity activity) {
    // The identity check stops a late pause of an old activity from clearing the newer one that
    // has already resumed.
    if (getForegroundActivity() == activity) {
      foreground = null;
    }
  }

  /**
   * The remaining lifecycle events don't change the tracked activity.
   */
  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }
}
