/*
 * Lets AdCache tell one registered listener which slot a new ad was stored in.
 */
package com.jrummyapps.safetynetchecker.util.ads;

public interface AdLoadedListener {
    void onAdLoaded(int position);
}
