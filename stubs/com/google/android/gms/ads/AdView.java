// Stand-in for AdMob's banner view (AdView). No network can be reached here, so every load ends,
// like a network with nothing to show, in onAdFailedToLoad no-fill, posted to the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

  /** AdRequest.ERROR_CODE_NO_FILL */
  private static final int NO_FILL = 3;

  private AdSize adSize;
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  /**
   * Ignored here; AdMob's AdView stores the unit id and needs it before loading.
   */
  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /** Loads an ad. */
  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        listener.onAdFailedToLoad(NO_FILL);
      }
    });
  }
}
