package com.jrummyapps.safetynetchecker.ads.view;

import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.n;

public class AdViewFactory {

  public static View createView(Context context, NativeAd ad, NativeAdView.Type listener) {
    // A null size here is replaced by a new n below, unless ad.d() is true, so callers need not
    // supply one.
    return AdViewFactory.createView(context, ad, listener, null);
  }

  public static View createView(Context context, NativeAd ad, NativeAdView.Type listener, n size) {
    // if the ad provides its own attributes use them, otherwise use the given ones or a default value
    size = ad.d() ? ad.g() : (size == null ? new n() : size);

    return new AdContainerView(context, ad, listener, size);
  }

}
