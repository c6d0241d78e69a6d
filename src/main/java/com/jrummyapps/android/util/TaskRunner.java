/*
 * Runs a Runnable on AsyncTask's shared thread pool; tasks can run at the same time and finish in
 * any order.
 */
package com.jrummyapps.android.util;

import android.os.AsyncTask;

public final class TaskRunner {

  /** Runs the task on a background thread of the shared AsyncTask pool. */
  public static void execute(Runnable task) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
  }
}
