// Stand-in for Firebase App Indexing's Thing: only its metadata (minified as Thing.a_2), which
// nothing reads here.
package com.google.firebase.appindexing.internal;

import android.os.Bundle;

public class Thing {

  public static class a_2 {
    public a_2(boolean worksOffline, int score, String accountEmail, Bundle extras) {
    }
  }
}
