/*
 * Static app-wide settings; here only the bug-report address.
 */
package com.jrummyapps.android.util;

public final class AppSettings {

  /** @return The address bug reports are sent to */
  public static String getDeveloperEmail() {
    return "contact@company.example";
  }
}
