// Stand-in for Facebook Audience Network's native ad view: an empty frame, as no ad ever fills.
package com.facebook.ads.internal.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

public class a_2 extends FrameLayout {

  public a_2(Context context, NativeAd ad, NativeAdView.Type type, NativeAdViewAttributes attributes) {
    super(context);
  }
}
