// Stand-in for Facebook Audience Network's NativeAd (l in the minified callers). No network can
// be reached here, so every load ends, like a network with nothing to show, in onError no-fill,
// posted to the main thread.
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

  /** Loads the ad. */
  public void b() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: " + placementId));
      }
    });
  }

  /** @return whether the ad is loaded */
  public boolean c() {
    return false;
  }

  /** @return whether the ad brings its own view attributes */
  public boolean d() {
    return false;
  }

  /** @return the ad's own view attributes */
  public n g() {
    return null;
  }

  /** Registers the view that shows the ad. */
  public void a(View view) {
  }
}
