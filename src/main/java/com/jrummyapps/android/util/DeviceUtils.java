/*
 * Supplies device facts for reports: a stable hashed device id and the name of the screen density
 * bucket. The id is built once per process from the Android ID and then cached in a static field.
 * When the Android ID is empty or matches one specific value, a random UUID is used instead, so
 * the id then stays the same only for the life of the process.
 */
package com.jrummyapps.android.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.resources.AppResources;

import java.util.UUID;

public class DeviceUtils {

    private static final Object lock = new Object();
    private static String cachedDeviceId;

    public static String getDeviceId() {
        // Double-checked locking: the unsynchronized check skips the lock once the id is set, and
        // the second check inside the lock stops two threads from both computing it.
        if (cachedDeviceId == null) {
            synchronized (lock) {
                if (cachedDeviceId == null) {
                    ContentResolver cr = AppContext.getAppContext().getContentResolver();
                    String androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
                    boolean useFallbackId = TextUtils.isEmpty(androidId) || androidId.equalsIgnoreCase("9774d56d682e549c");
                    if (useFallbackId) androidId = UUID.randomUUID().toString();
                    // The MD5 digest of the chosen id is hex-encoded, so the raw Android ID itself
                    // is never returned.
                    cachedDeviceId = Hashing.toHex(Hashing.digest(androidId.getBytes(), "MD5"));
                }
            }
        }

        return cachedDeviceId;
    }

    public static String getDensityBucket() {
        final String res;
        // Only exact matches to the listed density constants get a name. Any other dpi value falls
        // through to a string resource.
        switch (AppContext.getAppContext().getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                res = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                res = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                res = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                res = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                res = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                res = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                res = "xxxhdpi";
                break;
            default:
                res = AppContext.getAppContext().getResources().getString(AppResources.StringIds.density_bucket);
        }

        return res;
    }

}
