/*
 * Shows a tabbed preferences screen with three tabs: settings, about and help. The overrides
 * supply TabbedActivity with the tab title and icon arrays and, for each tab position, the
 * fragment to show and a start and end color. The fragment is chosen by the tab's title id, but
 * the colors are chosen by the position index. Opening the screen is logged once per fresh start.
 */
package com.jrummyapps.android.preferences.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.activity.TabbedActivity;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.preferences.fragments.AboutFragment;
import com.jrummyapps.android.preferences.fragments.HelpFragment;
import com.jrummyapps.android.preferences.fragments.SettingsFragment;
import com.jrummyapps.android.resources.R;
import com.jrummyapps.android.theme.ResourceManager;

public class MainPreferenceActivity extends TabbedActivity {

  /**
   * The order here fixes each tab's position. getStartColor and getEndColor switch on the index,
   * so reordering these entries means reordering their cases too. tabIconIds must keep the same
   * order.
   */
  private static final int[] tabTitleIds = {
      R.string.settings,
      R.string.about,
      R.string.help
  };

  private static final int[] tabIconIds = {
      R.drawable.ic_settings_white_24dp,
      R.drawable.ic_information_white_24dp,
      R.drawable.ic_help_circle_white_24dp
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The bundle is null only on first creation, so a recreation such as a rotation does not log
    // the event again.
    if (savedInstanceState == null) {
      Analytics.logEvent("opened_main_preferences");
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected Fragment createFragment(int position) {
    // Choosing by title id keeps each fragment tied to its tab even if the title array is
    // reordered.
    int tabId = getTabTitleRes(position);
    if (tabId == R.string.settings) {
      return new SettingsFragment();
    } else if (tabId == R.string.about) {
      return new AboutFragment();
    } else if (tabId == R.string.help) {
      return new HelpFragment();
    } else {
      // Reached only for a title id outside the three handled above.
      throw new RuntimeException("Unknown id");
    }
  }

  @Override
  protected int getStartColor(int position) {
    switch (position) {
      case 0:
        ResourceManager resourceManager = getResourceManager();
        return resourceManager.getPrimaryColor();
      case 1:
        return ContextCompat.getColor(this, R.color.about_primary_color);
      case 2:
        return ContextCompat.getColor(this, R.color.help_primary_color);
      default:
        // Positions outside 0 to 2 have no tab.
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  @Override
  protected int getEndColor(int position) {
    switch (position) {
      case 0:
        ResourceManager resourceManager = getResourceManager();
        // When the theme's accent matches its primary color, white is used so the start and end
        // colors still differ.
        return resourceManager.getPrimaryColor() == resourceManager.getAccentColor()
            ? Color.WHITE : resourceManager.getAccentColor();
      case 1:
        return ContextCompat.getColor(this, R.color.about_accent_color);
      case 2:
        return ContextCompat.getColor(this, R.color.help_accent_color);
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  @Override
  protected int[] getTitleResIds() {
    return tabTitleIds;
  }

  @Override
  protected int[] getIconResIds() {
    return tabIconIds;
  }
}
