/*
 * Reports the result of an AdFetcher run: each failed AdMob id, or one loaded ad for a position.
 */
package com.jrummyapps.safetynetchecker.util.ads;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;

/**
 * Ad loaded and failed callbacks
 */

public interface AdLoadCallback {

  void onFetchFailed();

  void onAdLoaded(int position, NativeAd fbAd, AdView admobAd);

}
