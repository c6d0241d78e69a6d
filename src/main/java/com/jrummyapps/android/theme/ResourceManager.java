/*
 * Resolves the application's theme once, at init, into a resource id and a few colour ints that
 * the getters then return unchanged. The constructor builds a new Theme from the given Resources,
 * applies the manifest theme and reads each attribute through color(). On API below 21 the
 * navigation bar attribute is never read, and navigationBarColored is false. init must run before
 * getInstance, which returns null until then; a later init replaces the instance.
 */
package com.jrummyapps.android.theme;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import com.jrummyapps.android.res.R;

/**
 * The app theme (the application's android:theme in the manifest) and the colours it sets:
 * colorPrimary, colorAccent and android:colorBackground. Set up once by {@link #init}.
 */
public class ResourceManager {

  private static ResourceManager instance;

  private final int themeId;
  private final int primaryColor;
  private final int accentColor;
  private final int backgroundColor;
  private final boolean navigationBarColored;

  private ResourceManager(Application app, Resources res) {
    themeId = app.getApplicationInfo().theme;
    Resources.Theme theme = res.newTheme();
    // With force true, the style's values overwrite any already present on the new theme.
    theme.applyStyle(themeId, true);
    primaryColor = color(theme, R.attr.colorPrimary);
    accentColor = color(theme, R.attr.colorAccent);
    backgroundColor = color(theme, android.R.attr.colorBackground);
    // Black is the platform's own navigation bar colour.
    navigationBarColored = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && color(theme, android.R.attr.navigationBarColor) != Color.BLACK;
  }

  private static int color(Resources.Theme theme, int attr) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    // An attribute the theme doesn't set reads as Color.BLACK, so an unset navigation bar colour
    // counts as not coloured.
    int color = a.getColor(0, Color.BLACK);
    // The TypedArray returns to its pool here and must not be used afterwards.
    a.recycle();
    return color;
  }

  public static void init(Application app, Resources res) {
    instance = new ResourceManager(app, res);
  }

  public static ResourceManager getInstance() {
    return instance;
  }

  /** The same as {@link #getInstance()}: there is one app theme for every context. */
  public static ResourceManager getInstance(Context context) {
    return instance;
  }

  public int getThemeId() {
    return themeId;
  }

  public int getPrimaryColor() {
    return primaryColor;
  }

  public int getAccentColor() {
    return accentColor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  /** Whether the theme gives the navigation bar a colour of its own (API 21 and later). */
  public boolean isNavigationBarColored() {
    return navigationBarColored;
  }

  /** The theme adds no tabs to a screen. */
  public int getTabCount() {
    return 0;
  }
}
