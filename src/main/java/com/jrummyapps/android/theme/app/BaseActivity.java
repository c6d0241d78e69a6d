/*
 * Base for the app's activities: it applies the theme that getThemeId reports before the activity
 * is created, gives access to the shared ResourceManager, and passes the result of activity
 * request 69 on to StorageAccess.
 */
package com.jrummyapps.android.theme.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jrummyapps.android.files.storage.StorageAccess;
import com.jrummyapps.android.theme.ResourceManager;

/** An activity in the app theme of {@link ResourceManager}. */
public class BaseActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    // setTheme has to come before super.onCreate so the theme is in place when the window and
    // views are built; a subclass picks another theme by overriding getThemeId.
    setTheme(getThemeId());
    super.onCreate(savedInstanceState);
  }

  /** Hands the storage folder picker's result (request 69) to the thread that waits for it. */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 69) {
      // A cancelled picker, or a result without data, is passed on as null, so StorageAccess gets
      // a value for every request 69.
      StorageAccess.getInstance().setPermissionUri(
          resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
    }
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
