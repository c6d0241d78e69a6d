/*
 * Reads an int system property by reflection on android.os.SystemProperties.getInt, which is also
 * given def as its own default.
 */
package com.jrummyapps.android.sysprop;

import com.jrummyapps.android.reflect.ReflectionUtils;

/**
 * Reads system properties through android.os.SystemProperties.
 */
public final class SystemProps {

  /** @return The property as an int, or def when it is unset, not a number, or cannot be read */
  public static int getInt(String key, int def) {
    try {
      Integer value = ReflectionUtils.invokeMethod(Class.forName("android.os.SystemProperties"),
          "getInt", new Class[]{String.class, int.class}, key, def);
      // Unboxing a null would throw, so a null result from the reflective call becomes def.
      return value != null ? value : def;
    } catch (ClassNotFoundException e) {
      return def;
    }
  }
}
