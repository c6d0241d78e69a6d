// Stand-in for Firebase App Indexing's client (minified as internal.e): there is no on-device
// index here, so updates complete at once with nothing stored.
package com.google.firebase.appindexing.internal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e extends com.google.firebase.appindexing.FirebaseAppIndex {

  public e(Context context) {
  }

  @Override public Task<Void> update(com.google.firebase.appindexing.Indexable... indexables) {
    return Tasks.forResult(null);
  }
}
