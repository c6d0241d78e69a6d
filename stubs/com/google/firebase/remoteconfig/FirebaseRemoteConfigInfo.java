// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo.
package com.google.firebase.remoteconfig;

/**
 * Declares only getConfigSettings, while Firebase's interface also has getFetchTimeMillis and
 * getLastFetchStatus.
 */
public interface FirebaseRemoteConfigInfo {

  FirebaseRemoteConfigSettings getConfigSettings();
}
