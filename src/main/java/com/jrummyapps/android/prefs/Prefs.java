/*
 * Offers typed get and put calls on the default preferences of the app context. The
 * SharedPreferences object is looked up on every call rather than cached.
 */
package com.jrummyapps.android.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jrummyapps.android.app.AppContext;

import java.util.Set;

/**
 * Reads and writes the app's default SharedPreferences. Writes are applied in the background.
 */
public final class Prefs {

  private static final Prefs INSTANCE = new Prefs();

  public static Prefs getInstance() {
    return INSTANCE;
  }

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(AppContext.getAppContext());
  }

  public Set<String> getStringSet(String key, Set<String> defValue) {
    return prefs().getStringSet(key, defValue);
  }

  public void putStringSet(String key, Set<String> value) {
    // apply() updates the in-memory values at once and writes to disk later, so a read straight
    // after sees the new value.
    prefs().edit().putStringSet(key, value).apply();
  }

  public boolean getBoolean(String key, boolean defValue) {
    return prefs().getBoolean(key, defValue);
  }

  public void putBoolean(String key, boolean value) {
    prefs().edit().putBoolean(key, value).apply();
  }
}
