/*
 * Builds two app lists off the main thread and posts them on the default EventBus. The private
 * constructor leaves the static execute as the only entry point, and it runs on the shared thread
 * pool instead of the serial default. doInBackground scans installed root apps, parses a featured
 * list from the remote config, and removes featured entries that are already installed.
 * onPostExecute then posts an AppListResult on the UI thread.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.os.AsyncTask;

import com.jrummyapps.safetynetchecker.models.AppInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

/**
 * An AsyncTask to load the app lists.
 */
public class AppListTask extends AsyncTask<Void, Void, AppListTask.AppListResult> {

  private com.google.firebase.remoteconfig.FirebaseRemoteConfig source;

  /**
   * Execute the task.
   */
  public static void execute(com.google.firebase.remoteconfig.FirebaseRemoteConfig source) {
    new AppListTask(source).executeOnExecutor(THREAD_POOL_EXECUTOR);
  }

  private AppListTask(com.google.firebase.remoteconfig.FirebaseRemoteConfig source) {
    this.source = source;
  }

  @Override
  protected AppListResult doInBackground(Void... params) {
    return loadAppList(params);
  }

  protected AppListResult loadAppList(Void... params) {
    ArrayList<AppInfo> installedApps = RootAppScanner.scanInstalledRootApps();
    ArrayList<AppInfo> featuredApps = RootAppScanner.parseRootApps(source);
    // drop every app from the second list that is already in the first one
    Iterator<AppInfo> iterator = featuredApps.iterator();
    while (iterator.hasNext()) {
      AppInfo featuredApp = iterator.next();
      // Matching is by package name: featured [a, b, c] with installed [b] leaves [a, c]. The
      // break is needed because iterator.remove may be called only once for each next.
      for (AppInfo installedApp : installedApps) {
        if (featuredApp.packageName.equals(installedApp.packageName)) {
          iterator.remove();
          break;
        }
      }
    }
    return new AppListResult(installedApps, featuredApps);
  }

  @Override
  protected void onPostExecute(AppListResult result) {
    publish(result);
  }

  /**
   * Posted from onPostExecute, so subscribers with the default POSTING mode receive the result on
   * the main thread.
   */
  protected void publish(AppListResult result) {
    EventBus.getDefault().post(result);
  }

  /**
   * The result of {@link AppListTask}.
   */
  public static final class AppListResult {

    public final ArrayList<AppInfo> installedApps;
    public final ArrayList<AppInfo> featuredApps;

    public AppListResult(ArrayList<AppInfo> installedApps, ArrayList<AppInfo> featuredApps) {
      this.installedApps = installedApps;
      this.featuredApps = featuredApps;
    }
  }
}
