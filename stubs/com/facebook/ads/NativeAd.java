// Stand-in for Facebook Audience Network's NativeAd. No network can be reached here, so every
// load ends, like a network with nothing to show, in onError no-fill, posted to the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {

  private final String placementId;
  private AdListener listener;

  public NativeAd(Context context, String placementId) {
    this.placementId = placementId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: " + placementId));
      }
    });
  }

  public boolean isAdLoaded() {
    return false;
  }

  /** @return whether the ad brings its own view attributes */
  public boolean isNativeConfigEnabled() {
    return false;
  }

  public NativeAdViewAttributes getAdViewAttributes() {
    return null;
  }

  /**
   * Empty here; Audience Network registers the view for clicks and impressions.
   */
  public void registerViewForInteraction(View view) {
  }
}
