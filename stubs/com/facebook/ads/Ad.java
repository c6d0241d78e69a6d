// Stand-in for Facebook Audience Network's Ad: the network never fills here.
package com.facebook.ads;

public interface Ad {
}
