// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: the values are the defaults read
// from the app's XML (<defaultsMap><entry><key/><value/></entry>...). There is no config server
// here, so every fetch fails and nothing new is ever activated.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

  private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

  private final Map<String, String> defaults = new HashMap<>();
  private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

  public static FirebaseRemoteConfig getInstance() {
    return instance;
  }

  public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
  }

  /** Replaces the defaults with those of an XML resource. */
  public synchronized void setDefaults(int resourceId) {
    defaults.clear();
    XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources()
        .getXml(resourceId);
    try {
      String key = null, value = null;
      for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
        if (type == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
          key = parser.nextText();
        } else if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
          value = parser.nextText();
        } else if (type == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
          if (key != null && value != null) defaults.put(key, value);
          key = value = null;
        }
      }
    } catch (Exception e) {
      Log.w("FirebaseRemoteConfig", "Bad defaults XML", e);
    } finally {
      parser.close();
    }
  }

  /** @return a task that fails: no config server can be reached here */
  public Task<Void> fetch(long cacheExpirationSeconds) {
    return Tasks.forException(new IOException("Remote config server unreachable"));
  }

  /** @return whether fetched values were activated (never, as no fetch succeeds) */
  public boolean activateFetched() {
    return false;
  }

  /** @return the value, or "" when the key has none */
  public synchronized String getString(String key) {
    String value = defaults.get(key);
    return value == null ? "" : value;
  }

  public boolean getBoolean(String key) {
    String value = getString(key);
    // Only 1 and true (in any case) count as true; Remote Config also accepts t, yes, y and on.
    return value.equals("1") || value.equalsIgnoreCase("true");
  }

  public FirebaseRemoteConfigInfo getInfo() {
    return new FirebaseRemoteConfigInfo() {
      @Override public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
      }
    };
  }
}
