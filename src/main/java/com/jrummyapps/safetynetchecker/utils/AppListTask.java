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
    // Uses the thread pool, so it runs in parallel with other tasks instead of queuing on the
    // serial default executor.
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
    ArrayList<AppInfo> whitelisted = RootAppScanner.scanInstalledRootApps();
    ArrayList<AppInfo> blacklisted = RootAppScanner.parseRootApps(source);
    // drop every app from the second list that is already in the first one
    Iterator<AppInfo> iterator = blacklisted.iterator();
    // Matches on packageName, so every entry in the second list needs a non-null packageName. Each
    // entry is compared against the whole first list.
    while (iterator.hasNext()) {
      AppInfo blackList = iterator.next();
      for (AppInfo whiteListed : whitelisted) {
        if (blackList.packageName.equals(whiteListed.packageName)) {
          iterator.remove();
          break;
        }
      }
    }
    // excludedApps receives the whitelisted list, and installedApps receives the filtered second
    // list.
    return new AppListResult(whitelisted, blacklisted);
  }

  @Override
  protected void onPostExecute(AppListResult result) {
    publish(result);
  }

  protected void publish(AppListResult result) {
    // Called from onPostExecute, so subscribers receive it on the main thread.
    EventBus.getDefault().post(result);
  }

  /**
   * The result of {@link AppListTask}.
   */
  public static final class AppListResult {

    public final ArrayList<AppInfo> excludedApps;
    public final ArrayList<AppInfo> installedApps;

    public AppListResult(ArrayList<AppInfo> excludedApps, ArrayList<AppInfo> installedApps) {
      this.excludedApps = excludedApps;
      this.installedApps = installedApps;
    }
  }
}
