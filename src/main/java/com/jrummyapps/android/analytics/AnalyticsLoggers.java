/*
 * Supplies a ready-made logger for Analytics.setLogger that prints every event to Logcat under the
 * tag "Analytics".
 */
package com.jrummyapps.android.analytics;

import android.os.Bundle;
import android.util.Log;

public final class AnalyticsLoggers {

  /**
   * @return A logger that writes each event and its parameters to the debug log.
   */
  public static Analytics.Logger create() {
    return new Analytics.Logger() {
      @Override public void logEvent(String event, Bundle params) {
        Log.d("Analytics", event + " " + params);
      }
    };
  }
}
