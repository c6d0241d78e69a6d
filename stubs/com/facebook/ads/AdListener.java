// Stand-in for Facebook Audience Network's AdListener.
package com.facebook.ads;

public interface AdListener {

  void onError(Ad ad, AdError adError);

  /** The ad loaded. */
  void a(Ad ad);

  /** The ad was clicked. */
  void b(Ad ad);

  /** The ad was shown. */
  void c(Ad ad);
}
