/*
 * Turns each incoming push message into a notification. The title, message text and web link come
 * from the message's data map, and tapping the notification opens MainActivity with that link.
 */
package com.jrummyapps.safetynetchecker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jrummyapps.safetynetchecker.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Keys read from the push's data payload.
   */
  private final String titleKey = "title";
  private final String messageKey = "message";
  private final String webLinkKey = "web_link";

  // called when a push message arrives
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    final Map<String, String> data = remoteMessage.getData();
    // A key missing from the data map yields null for that value.
    final String webLink = data.get(webLinkKey);

    // Every push uses request code 0; FLAG_UPDATE_CURRENT gives the held intent this push's link.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        MainActivity.createIntent(this, webLink),
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_status_bar_icon)
        .setContentTitle(data.get(titleKey))
        .setContentText(data.get(messageKey))
        .setAutoCancel(true).setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Every push uses ID 0, so a new push replaces the shown notification instead of adding
    // another.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }
}
