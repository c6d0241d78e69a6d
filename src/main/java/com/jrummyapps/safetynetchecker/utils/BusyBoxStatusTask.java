/*
 * Runs a BusyBox check on the AsyncTask thread pool, saves it to the history table and posts it to
 * the default EventBus on the main thread. execute chooses between a fresh and a cached detection.
 * doInBackground and onPostExecute only pass their work to check and publish, which are protected
 * so a subclass can replace either step.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.os.AsyncTask;

import com.jrummyapps.safetynetchecker.checks.BusyBoxHistoryTable;

import org.greenrobot.eventbus.EventBus;

/** An async task to check if BusyBox is installed. */
public class BusyBoxStatusTask extends AsyncTask<Boolean, Void, BusyBoxStatus> {

  /** Execute the task.  If true, re-detect BusyBox */
  public static void execute(boolean refresh) {
    // refresh becomes params[0]: true runs a fresh detect, and false reuses the cached singleton.
    new BusyBoxStatusTask().executeOnExecutor(THREAD_POOL_EXECUTOR, refresh);
  }

  @Override
  protected BusyBoxStatus doInBackground(Boolean... params) {
    return check(params);
  }

  protected BusyBoxStatus check(Boolean... params) {
    BusyBoxStatus busyBoxStatus;
    // params[0] is the refresh flag that execute passes in.
    if (params[0]) {
      busyBoxStatus = BusyBoxStatus.detect();
    } else {
      busyBoxStatus = BusyBoxStatus.getInstance();
    }
    // A history entry is saved on every run, even when the cached instance is returned. The result
    // is then posted on the main thread.
    BusyBoxHistoryTable.saveCheck(busyBoxStatus);
    return busyBoxStatus;
  }

  @Override
  protected void onPostExecute(BusyBoxStatus result) {
    publish(result);
  }

  protected void publish(BusyBoxStatus result) {
    // Subscribers receive the BusyBoxStatus itself, matched by its type.
    EventBus.getDefault().post(result);
  }
}
