/*
 * The super constructor takes the base's assets, metrics and configuration as they are at
 * construction. The two overrides then ask the base on every call instead of relying on that
 * snapshot, so later changes to the base show through.
 */
package com.jrummyapps.android.theme;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The application's resources as {@link com.jrummyapps.android.ResourcesApplication} hands them
 * out: it shares the base resources' AssetManager, so every lookup finds what the base finds, and
 * it reports the base's current configuration and metrics.
 */
public class ThemedResources extends Resources {

  private final Resources base;

  public ThemedResources(ResourceManager resourceManager, Resources base) {
    super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    this.base = base;
  }

  @Override public Configuration getConfiguration() {
    return base.getConfiguration();
  }

  @Override public DisplayMetrics getDisplayMetrics() {
    return base.getDisplayMetrics();
  }
}
