package com.jrummyapps.safetynetchecker.ads.view;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.n;

public class AdContainerView extends com.facebook.ads.internal.view.a_2 {

  NativeAd ad;

  public AdContainerView(Context context, NativeAd ad, NativeAdView.Type listener, n size) {
    super(context, ad, listener, size);
    this.ad = ad;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs after the super call, so the parent's attach handling finishes before this view is
    // passed to ad.a.
    ad.a(this);
  }
}
