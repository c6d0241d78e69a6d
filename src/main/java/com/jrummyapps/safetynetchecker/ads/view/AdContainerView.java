package com.jrummyapps.safetynetchecker.ads.view;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

public class AdContainerView extends com.facebook.ads.internal.view.a_2 {

  NativeAd ad;

  public AdContainerView(Context context, NativeAd ad, NativeAdView.Type type,
      NativeAdViewAttributes attributes) {
    super(context, ad, type, attributes);
    this.ad = ad;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs after the super call, so the parent's attach handling finishes before this view is
    // registered with the ad.
    ad.registerViewForInteraction(this);
  }
}
