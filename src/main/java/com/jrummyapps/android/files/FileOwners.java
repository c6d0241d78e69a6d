/*
 * Translates between Android's reserved numeric user and group ids and their names using two
 * parallel tables, where IDS[i] is named NAMES[i]. Unknown values fall back to the number itself
 * in either direction.
 */
package com.jrummyapps.android.files;

/**
 * Names of Android's fixed user and group ids (android_filesystem_config.h).
 */
public class FileOwners {

  /**
   * Must stay the same length and order as NAMES, since lookups pair entries by index.
   */
  private static final int[] IDS = {
      0, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1009, 1010, 1011, 1012, 1013, 1015, 1017,
      1018, 1019, 1021, 1023, 1027, 1028, 1036, 2000, 2001, 3001, 3002, 3003, 3004, 3005, 9997,
      9998, 9999
  };

  private static final String[] NAMES = {
      "root", "system", "radio", "bluetooth", "graphics", "input", "audio", "camera", "log",
      "mount", "wifi", "adb", "install", "media", "sdcard_rw", "keystore", "usb", "drm", "gps",
      "media_rw", "nfc", "sdcard_r", "logd", "shell", "cache", "net_bt_admin", "net_bt", "inet",
      "net_raw", "net_admin", "everybody", "misc", "nobody"
  };

  /**
   * @return the name of a fixed Android id, else the id as a number
   */
  public static String getName(int id) {
    for (int i = 0; i < IDS.length; i++) {
      if (IDS[i] == id) {
        // For example, getName(1000) returns "system", while getName(12345) returns "12345".
        return NAMES[i];
      }
    }
    return String.valueOf(id);
  }

  /**
   * @return the id of a fixed Android name or of a number, else -1
   */
  public static int getId(String name) {
    for (int i = 0; i < NAMES.length; i++) {
      // Names are matched exactly and case-sensitively. A null name matches nothing here and then
      // fails parsing, giving -1.
      if (NAMES[i].equals(name)) {
        return IDS[i];
      }
    }
    try {
      // getId("shell") is 2000, getId("500") is 500, and getId("foo") is -1.
      return Integer.parseInt(name);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
