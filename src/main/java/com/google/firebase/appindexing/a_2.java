package com.google.firebase.appindexing;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;

public abstract class a_2 {

  /**
   * Cached instance for this application.
   */
  private static WeakReference<a_2> a;

  /**
   * Get the instance. A singleton is established by this method and kept around
   * in a weak reference.
   */
  public static synchronized a_2 a() {
    a_2 ai = ((a == null) ? null : a.get());

    // The instance is rebuilt when none was made yet or the weak reference was cleared.
    // Synchronization stops concurrent callers from building two.
    if (ai == null) {
      Context ctx = FirebaseApp.d().a();
      ai = new com.google.firebase.appindexing.internal.e(ctx);
      a = new WeakReference<>(ai);
    }

    return ai;
  }

  public abstract com.google.android.gms.tasks.Task<Void> a(e... indexables);
}
