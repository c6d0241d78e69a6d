// Stand-in for the crash reporter's entry point (Fabric.with, minified as a.a.a.a.c_2): the kits
// need no set-up here, as their reports go to android.util.Log.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {

  /** Starts the given kits. */
  public static void a(Context context, Object... kits) {
    Log.i("Fabric", "started with " + kits.length + " kits");
  }
}
