/*
 * Fills one banner area with a single ad. The constructor works out the ad width from the screen,
 * and load runs one AdFetcher for position 0. On success it renders a Facebook native ad, or
 * inserts the AdMob view into the container, and shows the placeholder. Failures change nothing,
 * so the placeholder keeps its previous visibility.
 */
package com.jrummyapps.safetynetchecker.util.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdView;
import com.jrummyapps.android.util.Logger;

/**
 * Helper class that places Ad in banner ad view
 */

public class BannerAd {

  private View placeholder;

  private ViewGroup adContainer;

  private Context context;

  private int adWidth;

  public BannerAd(View placeholder, ViewGroup adContainer, Context context) {
    this.placeholder = placeholder;
    this.adContainer = adContainer;
    this.context = context;
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int widthPixels = metrics.widthPixels;
    float density = metrics.density;
    // Converts the screen width from pixels to dp and subtracts 22 dp. For example, 1080 px at
    // density 3.0 gives 360 - 12 - 10 = 338 dp, which becomes the AdMob width.
    adWidth = (int) (widthPixels / density) - 12 - 10;
    Logger.d("placementWidth =" + adWidth);
  }

  public void load(String[] fbPlacementIds, String[] admobPlacementIds) {
    Logger.d("Start load");
    AdFetcher fetcher = new AdFetcher(0, fbPlacementIds, admobPlacementIds, context, adWidth,
            new AdLoadCallback() {
              @Override
              public void onFetchFailed() {
              }

              @Override
              public void onAdLoaded(int position, NativeAd fbAd, AdView admobView) {
                Logger.d("Start onLoaded");

                // The Facebook branch adds its rendered view next to any existing children, while
                // the AdMob branch clears the container first.
                if (fbAd != null) {
                  placeholder.setVisibility(View.VISIBLE);
                  View view = NativeAdView
                          .render(BannerAd.this.context, fbAd, NativeAdView.Type.HEIGHT_100);
                  adContainer.addView(view);
                } else if (admobView != null) {
                  adContainer.removeAllViews();
                  adContainer.addView(admobView);
                  placeholder.setVisibility(View.VISIBLE);
                }
              }
            });
    fetcher.start();
  }
}
