/*
 * Covers three background entry points of the app under Robolectric: the install check started by
 * a PendingIntent, the messaging service that turns a push into a notification, and the app index
 * update. Install results are captured by replacing the Analytics logger. Pushes are delivered by
 * building the service and giving it a start command carrying the push intent. The notification's
 * content intent is then replayed into MainActivity to see which link it opens.
 */
package com.jrummyapps.safetynetchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.safetynetchecker.activities.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndInstallCheckTest {

  private Application app;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @Test public void installCheckReportsAnInstalledPackageOnly() throws Exception {
    List<String> installs = new CopyOnWriteArrayList<>();
    // Records the installed parameter of install-check events only and ignores every other
    // analytics event.
    Analytics.setLogger((event, params) -> {
      if (event.equals("installations_from_apps_tab")) installs.add(params.getString("installed"));
    });
    PackageInfo info = new PackageInfo();
    info.packageName = "com.example.got";
    // Only com.example.got is known to the package manager, so the second check's package stays
    // missing and must produce no event.
    shadowOf(app.getPackageManager()).installPackage(info);
    PendingIntent got = InstalledEventReceiver.createPendingIntent(app, "Got", "com.example.got");
    got.send();
    InstalledEventReceiver.createPendingIntent(app, "Missing", "com.example.missing").send();
    // Advances the main looper's clock by 15 seconds, so delayed install checks get to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(List.of("Got (com.example.got)"), installs);
  }

  private static void push(String title, String link) {
    Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title)
        .putExtra("message", "Read it").putExtra("web_link", link);
    // Calling create and then startCommand makes the service handle the intent as it would a
    // delivered message.
    Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
  }

  /** A second push replaces the first one's notification, which then opens the second link. */
  @Test public void pushPostsANotificationThatOpensItsLink() {
    push("Old", "https://example.com/old");
    push("News", "https://example.com/news");

    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The notification with id 0 must hold the second push, so the second post replaced the first
    // under the same id.
    Notification shown = shadowOf(manager).getNotification(0);
    assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Read it", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    // Building the activity from the notification's saved intent must start a view of the link
    // straight away.
    Robolectric.buildActivity(MainActivity.class, open).setup();
    assertEquals("https://example.com/news",
        shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test public void appIndexUpdateCompletes() {
    FirebaseAppIndex index = FirebaseAppIndex.getInstance();
    // getInstance must return the same object each time.
    assertSame(index, FirebaseAppIndex.getInstance());
    Task<Void> update = index.update(new Indexable[0]);
    // The task must already be finished and successful when update returns, with no waiting.
    assertTrue(update.isComplete() && update.isSuccessful());
  }
}
