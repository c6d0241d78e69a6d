/*
 * Serves the base resources until onCreate has initialized ResourceManager, then one cached
 * ThemedResources wrapper built over them.
 */
package com.jrummyapps.android;

import android.content.res.Resources;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.theme.ResourceManager;
import com.jrummyapps.android.theme.ThemedResources;

public class ResourcesApplication extends AppContext {

  private ThemedResources resources;
  private boolean initialized;

  @Override public void onCreate() {
    super.onCreate();
    ResourceManager.init(this, super.getResources());
    initialized = true;
  }

  /**
   * The wrapper is created on the first call after initialization, and that same instance is
   * returned afterwards.
   */
  @Override public Resources getResources() {
    return !initialized ? super.getResources()
        : resources != null ? resources
            : (resources = new ThemedResources(ResourceManager.getInstance(), super.getResources()));
  }
}
