/*
 * Static shared state and small types: a mutable adsRemoved flag that starts false, a holder for a
 * possibly null Intent, and an empty Marker class.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.content.Intent;

public class Globals {

    public static boolean adsRemoved = false;

    /** Holds an optional {@link Intent}. */
    public static class IntentHolder {
        public final Intent intent;

        public IntentHolder() {
            this(null);
        }

        public IntentHolder(Intent intent) {
            this.intent = intent;
        }
    }

    public static class Marker {}


}
