// Stand-in for AdMob's AdSize.
package com.google.android.gms.ads;

public class AdSize {

  private final int width;

  public AdSize(int width, int height) {
    // Height is dropped, unlike AdMob.
    this.width = width;
  }

  /** @return the width in dp */
  public int getWidth() {
    return width;
  }
}
