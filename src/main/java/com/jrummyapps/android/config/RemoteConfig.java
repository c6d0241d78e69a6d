/*
 * Wraps Firebase Remote Config behind a shared instance. Each read goes to
 * FirebaseRemoteConfig.getInstance() at call time, so values reflect whatever config it holds at
 * that moment.
 */
package com.jrummyapps.android.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Reads values from Firebase Remote Config.
 */
public final class RemoteConfig {

  private static final RemoteConfig INSTANCE = new RemoteConfig();

  public static RemoteConfig getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String key) {
    return FirebaseRemoteConfig.getInstance().getBoolean(key);
  }
}
