/*
 * Shows short toasts from anywhere through the application context, so no activity is needed.
 */
package com.jrummyapps.android.util;

import android.widget.Toast;

import com.jrummyapps.android.app.AppContext;

public final class Toaster {

  /** Shows a short toast through the application context. Call it on the main thread. */
  public static void show(String message) {
    Toast.makeText(AppContext.getAppContext(), message, Toast.LENGTH_SHORT).show();
  }
}
