// Stand-in for Firebase's FirebaseApp: the default app over the application's context.
package com.google.firebase;

import android.content.Context;

import com.jrummyapps.android.app.AppContext;

public class FirebaseApp {

  private static final FirebaseApp instance = new FirebaseApp();

  /** @return the default app */
  public static FirebaseApp getInstance() {
    // Never throws, unlike Firebase's getInstance when the default app is uninitialized.
    return instance;
  }

  public Context getApplicationContext() {
    return AppContext.getAppContext();
  }
}
