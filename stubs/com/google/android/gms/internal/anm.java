// Stand-in for Firebase App Indexing's metadata defaults (minified as anm): works offline, score,
// account email.
package com.google.android.gms.internal;

public class anm {

  public boolean a;
  public int b;
  public String c;
}
