/*
 * Shows a BusyBox applet's usage text. The text is read on a pool thread through TaskRunner, and
 * the dialog is then built on the main thread through the main handler, because views may only be
 * touched there.
 */
package com.jrummyapps.safetynetchecker.applets;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.binaries.tools.BusyBox;
import com.jrummyapps.android.util.TaskRunner;

/**
 * Shows what a BusyBox applet does.
 */
public class AppletInfo {

  /**
   * Reads the applet's usage in the background, then shows it in a dialog titled with the applet.
   */
  public static void open(final Context context, final String applet) {
    TaskRunner.execute(new Runnable() {
      @Override public void run() {
        final String usage = BusyBox.getInstance().getUsage(applet);
        AppContext.getMainHandler().post(new Runnable() {
          @Override public void run() {
            // The context has to be one that can show a dialog, such as an activity.
            new AlertDialog.Builder(context)
                .setTitle(applet)
                .setMessage(usage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
          }
        });
      }
    });
  }
}
