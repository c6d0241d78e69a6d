// Stand-in for Facebook Audience Network's NativeAdView.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {

  /**
   * Unlike the real enum, only HEIGHT_100.
   */
  public enum Type {
    HEIGHT_100
  }

  public static View render(Context context, NativeAd ad, Type type) {
    return new com.facebook.ads.internal.view.a_2(context, ad, type, new NativeAdViewAttributes());
  }
}
