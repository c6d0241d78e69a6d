// Stand-in for Facebook Audience Network's native ad view attributes (minified as n).
package com.facebook.ads;

public class n {
}
