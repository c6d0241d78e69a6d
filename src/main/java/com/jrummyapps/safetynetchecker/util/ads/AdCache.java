/*
 * Keeps six numbered ad slots, each holding one Facebook native ad or one AdMob banner, and hands
 * them out by position. Ads are filled in ascending slot order by AdFetcher runs started in
 * fetchAt. Asking for a position higher than any granted so far raises lastGrantedAd and calls
 * ensurePrefetch. Each successful load calls ensurePrefetch again, so fetches chain one slot at a
 * time until enough slots sit ahead of the highest granted one. init must run before getInstance,
 * and setPlacementWidth also drops and refetches any AdMob slot that is wider than the new width.
 */
package com.jrummyapps.safetynetchecker.util.ads;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.safetynetchecker.AdUnitIds;

/**
 * Cache for ads. Keeps up to 6 ad placements and prefetches ahead of the last requested position
 */

public class AdCache {

  /**
   * Set only by init; getInstance throws until then, and each init call replaces it, dropping
   * every cached ad.
   */
  private static AdCache instance;

  public static void init(Context context) {
    instance = new AdCache(context, AdUnitIds.facebookIdsSingle, AdUnitIds.admobIdsSingle);
  }

  public static AdCache getInstance() {
    if (instance == null) throw new RuntimeException("Run init from application context");
    return instance;
  }

  private int placementWidth;

  private NativeAd[] fbAds = new NativeAd[6];

  private AdView[] admobAds = new AdView[6];

  private String[] fbPlacementIds;

  private String[] admobPlacementIds;

  /**
   * Highest filled slot plus one, recomputed from the arrays on each load; the getters only hand
   * out positions below it, so an empty slot beneath a filled one still counts as fetched.
   */
  private int fetchedCount = 0;

  private Context context;

  /**
   * Failed AdMob attempts since the last successful load, used to stop retrying after three.
   */
  private int failCount = 0;

  /**
   * Time of the last reload that ran, in epoch milliseconds; reloads within one second of it are
   * skipped.
   */
  private long lastReloadTime = 0;

  private AdLoadedListener listener;

  /**
   * Highest ad position requested so far
   */
  private int lastGrantedAd;

  private AdCache(Context context, String[] fbPlacementIds, String[] admobPlacementIds) {
    this.context = context;
    this.lastGrantedAd = -1;
    this.fbPlacementIds = fbPlacementIds;
    this.admobPlacementIds = admobPlacementIds;
  }

  /**
   * Checks only the upper bound of six slots, so a negative position also passes.
   */
  public boolean isValidPosition(int position) {
    return position < 6;
  }


  public AdView getAdmobAd(int position) {
    Logger.d("Requested Admob Ad at position " + position);
    AdView result = null;

    if (position < 6 && fetchedCount > position) {
      result = admobAds[position];
      // The granted position rises even when the slot holds the other network's ad and null is
      // returned, so prefetching still moves forward.
      if (position > lastGrantedAd) {
        lastGrantedAd = position;
        ensurePrefetch();
      }
    }
    if (result == null) Logger.d("Requested Admob Ad at position " + position + " NOT DEFINED!");
    return result;
  }

  public NativeAd getFbAd(int position) {
    Logger.d("Requested FB Ad at position " + position);
    NativeAd result = null;

    if (position < 6 && fetchedCount > position) {
      result = fbAds[position];
      // A cached Facebook ad that is not loaded is returned as null.
      if (result != null && !result.isAdLoaded()) result = null;
      if (position > lastGrantedAd) {
        lastGrantedAd = position;
        ensurePrefetch();
      }
    }
    if (result == null) Logger.d("Requested FB Ad at position " + position + " NOT DEFINED!");
    return result;
  }

  public void ensurePrefetch() {
    Logger.d("Ensure Prefetch: Ad count:" + fetchedCount + " lastsGrantedAd:" + lastGrantedAd + " ");

    // Math.abs makes the starting value -1 behave like 1. With lastGrantedAd -1, slot 0 is fetched
    // at count 0 (0-1<2), slot 1 at count 1 (1-1<2) and slot 2 at count 2 (2-1<2), then fetching
    // stops at count 3 (3-1=2). Once position 2 is granted, count 3 gives 3-2=1, so slot 3 is
    // fetched. The number of slots is capped by the Facebook id count, not by six.
    if (fetchedCount < fbPlacementIds.length
            && (fetchedCount - Math.abs(lastGrantedAd)) < 2) {
      fetchAt(fetchedCount);
    } else {
      Logger.d("All ad prefetched");
    }
  }

  public void setPlacementWidth(int width) {
    Logger.d("setPlacementWidth "+width);
    placementWidth = width;

    for (int i = 0; i < 6; i++) {
      AdView admobAd = admobAds[i];
      // The width is in the same dp unit passed to AdSize, and an AdMob view cannot be resized, so
      // a slot wider than the new width is emptied and fetched again at that width.
      if (admobAd != null && admobAd.getAdSize().getWidth() > width) {
        admobAds[i] = null; // cant resize ad - refetch
        fetchAt(i);
      }
    }
  }

  public void setListener(AdLoadedListener listener) {
    this.listener = listener;
  }

  public void reload() {
    long now = System.currentTimeMillis();
    // prevent rapid requests
    if ((now - lastReloadTime) < 1000) {
      Logger.warn("RELOAD! skipped");
      return;
    }
    lastReloadTime = now;

    Logger.warn("RELOAD! all exists ads");

    // The loop covers lastGrantedAd-5 to lastGrantedAd+5, and refetch ignores positions outside 0
    // to 5 as well as empty slots. With lastGrantedAd -1 this reaches slots 0 to 4 only.
    refetch(lastGrantedAd);
    for (int i = 1; i < 6; i++) {
      refetch(lastGrantedAd - i);
      refetch(lastGrantedAd + i);
    }
  }

  private void fetchAt(final int index) {
    AdFetcher fetcher = new AdFetcher(index, fbPlacementIds, admobPlacementIds, context, placementWidth,
            new AdLoadCallback() {
              @Override
              public void onFetchFailed() {
                Logger.d("Fetch failed");
                // AdFetcher reports a failure for each failed AdMob id; on the first two in a row,
                // ensurePrefetch starts another fetch for the same count, and a successful load
                // resets the counter.
                failCount++;
                if (failCount < 3) ensurePrefetch();
              }

              @Override
              public void onAdLoaded(int position, NativeAd fbAd, AdView admobAd) {
                Logger.d("onLoaded at position " + position);
                failCount = 0;
                // Exactly one of the two ads is non-null, so storing both replaces whatever kind
                // the slot held before.
                fbAds[position] = fbAd;
                admobAds[position] = admobAd;
                fetchedCount = lastLoadedIndex() + 1;
                Logger.d("onLoaded fetched count " + fetchedCount);
                ensurePrefetch();

                if (listener != null) listener.onAdLoaded(position);
              }
            });
    fetcher.start();
  }

  private int lastLoadedIndex() {
    int result = -1;
    for (int i = 0; i < 6; i++) {
      if ((admobAds[i] != null || fbAds[i] != null)
              && result < i) result = i;
    }
    return result;
  }

  /**
   * The old ad stays in the slot until its replacement loads and overwrites it.
   */
  private void refetch(int index) {
    if (index >= 0 && index < 6) {
      if (index < admobAds.length && admobAds[index] != null
              || index < fbAds.length && fbAds[index] != null) {
        fetchAt(index);
      }
    }
  }
}
