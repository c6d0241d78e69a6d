// Stand-in for the crash reporter's entry point (Fabric): the kits need no set-up here, as their
// reports go to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

  /** Starts the given kits. */
  public static void with(Context context, Object... kits) {
    // Only logs the kit count and returns nothing, while Fabric's own with initializes each kit
    // and returns the Fabric instance.
    Log.i("Fabric", "started with " + kits.length + " kits");
  }
}
