/*
 * Maps the running API level to a version name by scanning a table of first levels from the newest
 * down.
 */
package com.jrummyapps.android.os;

import android.os.Build;

/**
 * The name of the Android version this device runs.
 */
public final class AndroidVersion {

  private static final AndroidVersion INSTANCE = new AndroidVersion();

  /** The first API level of each name in NAMES. */
  private static final int[] LEVELS = {1, 3, 4, 5, 8, 9, 11, 14, 16, 19, 21, 23, 24, 26, 28, 29, 30,
      31, 33, 34, 35, 36};

  private static final String[] NAMES = {"Base", "Cupcake", "Donut", "Eclair", "Froyo",
      "Gingerbread", "Honeycomb", "Ice Cream Sandwich", "Jelly Bean", "KitKat", "Lollipop",
      "Marshmallow", "Nougat", "Oreo", "Pie", "Quince Tart", "Red Velvet Cake", "Snow Cone",
      "Tiramisu", "Upside Down Cake", "Vanilla Ice Cream", "Baklava"};

  public static AndroidVersion getInstance() {
    return INSTANCE;
  }

  /** @return The name of {@link Build.VERSION#SDK_INT}, e.g. "Oreo" for 26 and 27 */
  public String getName() {
    int i = LEVELS.length - 1;
    // Walks down to the newest entry whose first level is at most SDK_INT: for 27, index 13 (level
    // 26) gives "Oreo". A level above 36 keeps the last name, and a level below 1 stops at index
    // 0, "Base".
    while (i > 0 && LEVELS[i] > Build.VERSION.SDK_INT) {
      i--;
    }
    return NAMES[i];
  }
}
