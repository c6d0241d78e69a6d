// Stand-in for Firebase's FirebaseApp: the default app over the application's context.
package com.google.firebase;

import android.content.Context;

import com.jrummyapps.android.app.AppContext;

public class FirebaseApp {

  private static final FirebaseApp instance = new FirebaseApp();

  /** @return the default app */
  public static FirebaseApp d() {
    return instance;
  }

  /** @return the application context */
  public Context a() {
    return AppContext.getAppContext();
  }
}
