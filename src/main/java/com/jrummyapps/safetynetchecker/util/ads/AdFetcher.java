/*
 * Fetches one ad through a fallback chain. The Facebook placement ids are tried in order, moving
 * to the next on each error; once they are used up, the AdMob ids are tried in order. The first
 * success calls onAdLoaded with the fixed position and exactly one non-null ad. onFetchFailed is
 * raised once for each failed AdMob id, never for a Facebook error. If every id fails, no success
 * is ever reported.
 */
package com.jrummyapps.safetynetchecker.util.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jrummyapps.android.util.Logger;

import java.util.Arrays;

/**
 * Helper class for fetch ad. Tries each Facebook placement in turn, then each AdMob placement
 */
public class AdFetcher {

  private String[] fbPlacementIds;

  private String[] admobPlacementIds;

  private Context context;

  private AdLoadCallback callback;

  private int position;

  private NativeAd fbAd;

  AdView admobView;

  private int adWidth;

  public AdFetcher(int position, String[] fbPlacementIds, String[] admobPlacementIds, Context context,
                   int adWidth, AdLoadCallback callback) {
    this.fbPlacementIds = fbPlacementIds;
    this.admobPlacementIds = admobPlacementIds;
    this.context = context;
    this.adWidth = adWidth;
    this.position = position;
    this.callback = callback;
  }

  public void start() {
    Logger.d("Start fetch FB " + Arrays.toString(fbPlacementIds));
    fetchFb(0);
  }

  private void fetchFb(final int index) {
    if (index < fbPlacementIds.length) {
      // The field is overwritten for each attempt; because attempts run one after another, it
      // still holds the ad that loaded when onAdLoaded fires.
      fbAd = new NativeAd(context, fbPlacementIds[index]);
      fbAd.setAdListener(new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
          Logger.d("error fetch FB " + Arrays.toString(fbPlacementIds) +
                  " Error message:" + adError.getErrorMessage() +
                  " Error code:" + adError.getErrorCode());
          fetchFb(index + 1);
        }

        @Override
        public void onAdLoaded(Ad ad) {
          Logger.d("Complete fetch FB " + Arrays.toString(fbPlacementIds));
          callback.onAdLoaded(position, fbAd, null);

        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
      });
      fbAd.loadAd();
    } else {
      // Reached only after the last Facebook id has failed, or straight away when there are none.
      fetchAdmob(0);
    }
  }

  private void fetchAdmob(final int index) {
    if (index < admobPlacementIds.length) {
      Logger.d("Start fetch admob " + Arrays.toString(admobPlacementIds));
      admobView = new AdView(context);
      Logger.d("Admob ad size " + adWidth);
      // Width is in dp, taken from the caller, and the height is fixed at 100 dp; the size cannot
      // be changed after the request.
      admobView.setAdSize(new AdSize(adWidth, 100));
      admobView.setAdUnitId(admobPlacementIds[index]);
      AdRequest adRequest = new AdRequest.Builder().build();
      admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          Logger.d("Failed fetch admob " + Arrays.toString(admobPlacementIds) + " reason code:" + errorCode);
          // The failure is reported before the next id is tried, so a listener that starts a new
          // fetch here runs alongside this chain.
          callback.onFetchFailed();
          fetchAdmob(index + 1);
        }

        @Override
        public void onAdLoaded() {
          Logger.d("Complete fetch admob " + Arrays.toString(admobPlacementIds));
          callback.onAdLoaded(position, null, admobView);
        }

        @Override
        public void onAdOpened() {
        }
      });
      admobView.loadAd(adRequest);
    }
  }
}
