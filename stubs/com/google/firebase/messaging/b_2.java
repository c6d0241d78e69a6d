// Stand-in for Firebase Cloud Messaging's RemoteMessage (minified as b_2).
package com.google.firebase.messaging;

import java.util.Map;

public class b_2 {

  private final Map<String, String> data;

  b_2(Map<String, String> data) {
    this.data = data;
  }

  /** @return the message's data */
  public Map<String, String> a() {
    return data;
  }
}
