package com.jrummyapps.safetynetchecker;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainApp as the tests start it (robolectric.properties). Robolectric creates the application
 * anew for each test in one process, while EventBus installs the default bus once per process:
 * the previous test's bus, with its subscribers, is dropped first.
 */
public class TestMainApp extends MainApp {

  @Override public void onCreate() {
    ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    super.onCreate();
  }
}
