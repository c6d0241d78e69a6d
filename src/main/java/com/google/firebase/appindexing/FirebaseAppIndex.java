/*
 * Hands out one shared FirebaseAppIndex per process, built lazily from the default FirebaseApp's
 * application context. The instance is held only weakly, so it is rebuilt after garbage collection
 * clears it. Callers reach update() through getInstance().
 */
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;

public abstract class FirebaseAppIndex {

  /**
   * Cached instance for this application.
   */
  private static WeakReference<FirebaseAppIndex> instance;

  /**
   * Get the instance. A singleton is established by this method and kept around
   * in a weak reference.
   */
  public static synchronized FirebaseAppIndex getInstance() {
    // get() returns null once the instance was collected, which sends control into the rebuild
    // below.
    FirebaseAppIndex ai = ((instance == null) ? null : instance.get());

    // The instance is rebuilt when none was made yet or the weak reference was cleared.
    // Synchronization stops concurrent callers from building two.
    if (ai == null) {
      // Depends on the default FirebaseApp already existing, since only its application context is
      // passed on.
      Context ctx = FirebaseApp.getInstance().getApplicationContext();
      // Any object built here must be a FirebaseAppIndex, because it is stored in and returned as
      // one.
      ai = new com.google.firebase.appindexing.internal.e(ctx);
      instance = new WeakReference<>(ai);
    }

    return ai;
  }

  public abstract com.google.android.gms.tasks.Task<Void> update(Indexable... indexables);
}
