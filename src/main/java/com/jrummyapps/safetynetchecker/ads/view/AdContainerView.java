package com.jrummyapps.safetynetchecker.ads.view;

import android.content.Context;

import com.facebook.ads.l;
import com.facebook.ads.m;
import com.facebook.ads.n;

public class AdContainerView extends com.facebook.ads.internal.view.a_2 {

  l ad;

  public AdContainerView(Context context, l ad, m.a_2 listener, n size) {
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
