// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: each intent delivered to the
// service (action com.google.firebase.MESSAGING_EVENT) is a push message whose String extras are
// its data; it is handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

  /** Called when a push message arrives. */
  public void onMessageReceived(RemoteMessage message) {
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Map<String, String> data = new HashMap<>();
    Bundle extras = intent == null ? null : intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        if (value instanceof String) data.put(key, (String) value);
      }
    }
    onMessageReceived(new RemoteMessage(data));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
