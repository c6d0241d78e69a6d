/*
 * Fills a preference screen from the preferences XML resource when the fragment is created, and
 * PreferenceFragment stores changes without further code.
 */
package com.jrummyapps.android.preferences.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jrummyapps.android.resources.R;

/** The Settings tab: the preferences of R.xml.preferences, kept in the default SharedPreferences. */
public class SettingsFragment extends PreferenceFragment {

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, which sets up the fragment's preference manager.
    addPreferencesFromResource(R.xml.preferences);
  }
}
