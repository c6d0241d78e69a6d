// Stand-in for the crash reporting kit (Crashlytics): keys are kept in memory and each reported
// throwable goes to android.util.Log with them.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {

  private static final Map<String, String> keys = new TreeMap<>();

  /** Keeps a key sent with later reports. */
  public static synchronized void setString(String key, String value) {
    keys.put(key, value);
  }

  public static void setInt(String key, int value) {
    setString(key, String.valueOf(value));
  }

  /** Reports a non-fatal throwable. */
  public static synchronized void logException(Throwable t) {
    // Logged locally only; the real kit uploads non-fatal reports.
    Log.e("Crashlytics", "non-fatal " + keys, t);
  }
}
