package com.jrummyapps.safetynetchecker.ads.view;

import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;

public class AdViewFactory {

  public static View createView(Context context, NativeAd ad, NativeAdView.Type type) {
    // Null attributes here are replaced by new ones below, unless the ad brings its own, so callers
    // need not supply them.
    return AdViewFactory.createView(context, ad, type, null);
  }

  public static View createView(Context context, NativeAd ad, NativeAdView.Type type,
      NativeAdViewAttributes attributes) {
    // if the ad provides its own attributes use them, otherwise use the given ones or a default value
    attributes = ad.isNativeConfigEnabled() ? ad.getAdViewAttributes()
        : (attributes == null ? new NativeAdViewAttributes() : attributes);

    return new AdContainerView(context, ad, type, attributes);
  }

}
