/*
 * Sets the bar colours of one activity. The action bar gets a single ColorDrawable that is made on
 * the first call and only recoloured on later ones.
 */
package com.jrummyapps.android.theme.tint;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/** Colours an activity's action bar, status bar and navigation bar. */
public class TabColorizer {

  private final Activity activity;
  /**
   * Null until an action bar was found; after that it is the drawable already shown, so later
   * colours only change it.
   */
  private ColorDrawable actionBarBackground;

  public TabColorizer(Activity activity) {
    this.activity = activity;
  }

  /** The action bar's background. */
  public void setPrimaryColor(int color) {
    if (actionBarBackground != null) {
      actionBarBackground.setColor(color);
      return;
    }
    // The activity given to the constructor must be an AppCompatActivity. When it has no action
    // bar nothing is kept, and the next call looks again.
    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
    if (actionBar != null) {
      actionBarBackground = new ColorDrawable(color);
      actionBar.setBackgroundDrawable(actionBarBackground);
    }
  }

  /** The status bar (API 21 and later). */
  public void setPrimaryDarkColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Below API 21 this method and setNavigationBarColor do nothing.
      activity.getWindow().setStatusBarColor(color);
    }
  }

  /** The navigation bar (API 21 and later). */
  public void setNavigationBarColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setNavigationBarColor(color);
    }
  }
}
