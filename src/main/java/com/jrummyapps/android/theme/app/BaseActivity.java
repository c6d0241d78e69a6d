package com.jrummyapps.android.theme.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jrummyapps.android.theme.ResourceManager;

/** An activity in the app theme of {@link ResourceManager}. */
public class BaseActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    setTheme(getThemeId());
    super.onCreate(savedInstanceState);
  }

  public ResourceManager getResourceManager() {
    return ResourceManager.getInstance(this);
  }

  /** The theme set before onCreate. */
  public int getThemeId() {
    return getResourceManager().getThemeId();
  }

  /** Nothing reads it; TabbedActivity overrides it. */
  public int getTabCount() {
    return 0;
  }
}
