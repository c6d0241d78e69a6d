// Stand-in for the answers kit (Answers): custom events go to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

  private static final Answers instance = new Answers();

  public static Answers getInstance() {
    return instance;
  }

  /** Logs a custom event. */
  public void logCustom(CustomEvent event) {
    Log.i("Answers", event.toString());
  }
}
