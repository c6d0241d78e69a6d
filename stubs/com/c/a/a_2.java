// Stand-in for the crash reporting kit (Crashlytics, minified as com.c.a.a_2): keys are kept in
// memory and each reported throwable goes to android.util.Log with them.
package com.c.a;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class a_2 {

  private static final Map<String, String> keys = new TreeMap<>();

  /** Keeps a key sent with later reports. */
  public static synchronized void a(String key, String value) {
    keys.put(key, value);
  }

  public static void a(String key, int value) {
    a(key, String.valueOf(value));
  }

  /** Reports a non-fatal throwable. */
  public static synchronized void a(Throwable t) {
    Log.e("Crashlytics", "non-fatal " + keys, t);
  }
}
