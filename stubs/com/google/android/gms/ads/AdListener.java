// Stand-in for AdMob's AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {

  /** The ad was closed. */
  public void a() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }

  /** The ad loaded. */
  public void b() {
  }

  /** The ad was opened. */
  public void c() {
  }
}
