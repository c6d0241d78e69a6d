/*
 * Sends an analytics event when an app promoted in the app list turns out to be installed.
 * createPendingIntent builds a broadcast that carries the app's name and package. When that
 * broadcast fires, onReceive scans the installed packages and, on a match, sends the event 15
 * seconds later.
 */
package com.jrummyapps.safetynetchecker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.jrummyapps.android.analytics.Analytics;

import java.util.List;

public class InstalledEventReceiver extends BroadcastReceiver {

  public static PendingIntent createPendingIntent(Context context, String appName,
                                                  String packageName) {
    Intent intent = new Intent(context, InstalledEventReceiver.class)
      .putExtra("extraAppName", appName)
      .putExtra("extraPackageName", packageName);

    // The package name's hash is the request code, so each package gets its own PendingIntent. A
    // repeat call for the same package with flags 0 returns the existing one with its earlier
    // extras.
    return PendingIntent.getBroadcast(
      context,
      packageName.hashCode(),
      intent,
      0);
  }

  @Override public void onReceive(Context context, Intent intent) {

    if (intent.getExtras() != null) {
      final String appName = intent.getStringExtra("extraAppName");
      final String packageName = intent.getStringExtra("extraPackageName");

      List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
      Handler handler = new Handler();

      for (PackageInfo info : packages) {
        if (info.packageName.equals(packageName)) {
          // The Handler is bound to the thread running onReceive, so the event is sent there after
          // 15 000 ms. The break stops the scan at the first match.
          handler.postDelayed(new Runnable() {
            @Override public void run() {
              Analytics.event("installations_from_apps_tab")
                .put("installed", appName + " (" + packageName + ")")
                .send();
            }
          }, 15 * 1000);
          break;
        }
      }
    }
  }
}
