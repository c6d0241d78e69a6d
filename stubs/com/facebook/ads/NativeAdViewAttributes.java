// Stand-in for Facebook Audience Network's native ad view attributes.
package com.facebook.ads;

public class NativeAdViewAttributes {
}
