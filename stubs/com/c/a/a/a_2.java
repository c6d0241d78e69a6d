// Stand-in for the answers kit (Answers, minified as com.c.a.a.a_2): custom events go to
// android.util.Log.
package com.c.a.a;

import android.util.Log;

public class a_2 {

  private static final a_2 instance = new a_2();

  public static a_2 c() {
    return instance;
  }

  /** Logs a custom event. */
  public void a(k event) {
    Log.i("Answers", event.toString());
  }
}
