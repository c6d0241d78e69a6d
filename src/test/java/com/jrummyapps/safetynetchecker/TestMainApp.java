/*
 * Gives each test a fresh event bus and a fresh Picasso before MainApp's own startup runs.
 */
package com.jrummyapps.safetynetchecker;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainApp as the tests start it (robolectric.properties). Robolectric creates the application
 * anew for each test in one process, while EventBus installs the default bus, and Picasso its
 * instance, once per process: the previous test's bus, with its subscribers, and Picasso are
 * dropped first.
 */
public class TestMainApp extends MainApp {

  @Override public void onCreate() {
    // Clearing these static fields first makes the next default-bus and Picasso lookups build new
    // instances, so whatever super.onCreate sets up lands on the new ones.
    ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    super.onCreate();
  }
}
