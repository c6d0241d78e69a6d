/*
 * Converts dp to pixels with the system display density; at density 1.5, 10 dp gives 15 px.
 */
package com.jrummyapps.android.util;

import android.content.res.Resources;

public final class DisplayUtils {

  /** @return dp converted to pixels for the screen density, rounded to the nearest pixel */
  public static int dpToPx(float dp) {
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }
}
