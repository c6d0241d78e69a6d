/*
 * Tests the root apps tab: how installed and featured apps are listed, and how each scan syncs
 * granted root apps and Xposed modules to the app server. The setup starts the server and clears
 * the stored sync state. install and grantRoot create fake packages and a root-grant config under
 * the cache folder. scan opens a fresh MainActivity on page 2 and renders its adapter as "header:
 * title" lines. Server traffic is read back as exchange strings filtered by prefix, and one test
 * registers this class on the event bus to hold the scan until the sync has been posted.
 */
package com.jrummyapps.safetynetchecker.fragments;

import static com.jrummyapps.safetynetchecker.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.util.HttpUtils;
import com.jrummyapps.safetynetchecker.InstalledEventReceiver;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.activities.MainActivity;
import com.jrummyapps.safetynetchecker.adapters.AppListAdapter;
import com.jrummyapps.safetynetchecker.models.AppInfo;
import com.jrummyapps.safetynetchecker.utils.RootAppScanner;

import example.service.AppServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

  /**
   * Prefix of a recorded POST to the root apps sync endpoint; the rest of the exchange is the
   * request body.
   */
  private static final String SYNC = "POST http://service.example/rootapps/index.php <- ";
  private static final String XPOSED = "POST http://service.example/xposed/index.php <- ";

  private Application app;
  private AppServer server;
  /**
   * The activity from the last scan, kept so the next scan can close it.
   */
  private ActivityController<MainActivity> tab;
  private RecyclerView list;

  /** The app's server, reached as the HTTP proxy for service.example. */
  @Before public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = AppServer.start();
    // the app's settings outlive a test here (AppContext keeps the sandbox's first app)
    Prefs.getInstance().putStringSet("granted_root_apps", null);
    Prefs.getInstance().putStringSet("xposed_modules", null);
  }

  @After public void stopServer() {
    server.stop();
  }

  /** The server's exchanges that begin with the prefix, the prefix dropped. */
  private List<String> exchanges(String prefix) {
    return server.getExchanges().stream().filter(e -> e.startsWith(prefix))
        .map(e -> e.substring(prefix.length())).collect(Collectors.toList());
  }

  private void install(String pkg, String label, String... permissions) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionName = "1.0";
    info.requestedPermissions = permissions;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    // dataDir points into this app's cache folder, which is where grantRoot writes the config of
    // the package that holds the grants.
    info.applicationInfo.dataDir = new File(app.getCacheDir(), pkg).getPath();
    shadowOf(app.getPackageManager()).installPackage(info);
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    // Adds a MAIN/LAUNCHER activity, so launcher-intent queries find the package as a launchable
    // app.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
  }

  /** SuperSU (installed) lists the packages it granted root in its config. */
  private void grantRoot(String... packages) throws Exception {
    install("eu.chainfire.supersu", "SuperSU");
    File cfg = new File(app.getCacheDir(), "eu.chainfire.supersu/files/supersu.cfg");
    cfg.getParentFile().mkdirs();
    // The default section only prompts, and each given package gets its own section with
    // access=grant; for a and b this gives [default] access=prompt, [com.example.a] access=grant,
    // [com.example.b] access=grant.
    StringBuilder text = new StringBuilder("[default]\naccess=prompt\n");
    for (String pkg : packages) text.append('[').append(pkg).append("]\naccess=grant\n");
    Files.write(cfg.toPath(), text.toString().getBytes());
  }

  /** Opens the root apps tab in a new activity (closing the last one) and lists its rows. */
  private String scan() {
    // Only one activity is alive at a time, so the list and adapter read below belong to the new
    // scan.
    if (tab != null) tab.pause().stop().destroy();
    tab = Robolectric.buildActivity(MainActivity.class).setup();
    ((ViewPager) tab.get().findViewById(R.id.pager)).setCurrentItem(2);
    list = tab.get().getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView()
        .findViewById(R.id.recyclerview);
    AppListAdapter adapter = (AppListAdapter) list.getAdapter();
    // Waits on the real clock for the background scan to fill the adapter.
    await(() -> adapter.getItemCount() > 0);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      Object item = adapter.getItem(i);
      // Each header id is a string resource id, so it prints as the section title; items that are
      // not AppInfo are ad slots and print as "ad".
      rows.append(app.getString((int) adapter.getHeaderId(i))).append(": ")
          .append(item instanceof AppInfo ? ((AppInfo) item).title : "ad").append('\n');
    }
    return rows.toString();
  }

  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void listsRootAppsAndFeaturedAppsAndAFeaturedClickSchedulesTheInstallCheck() {
    // The labels differ in case: alpha su must come before Zeta su, and the plain app without the
    // superuser permission must be left out.
    install("com.example.asu", "Zeta su", "android.permission.ACCESS_SUPERUSER");
    install("com.example.zsu", "alpha su", "android.permission.ACCESS_SUPERUSER");
    install("com.example.plain", "Plain");
    shadowOf(app.getPackageManager())
        .setUnbadgedApplicationIcon("com.example.asu", new ColorDrawable(Color.MAGENTA));
    // The featured apps come first with the ad slot at position 3, then the root apps at positions
    // 4 and 5.
    assertEquals("Featured apps: BusyBox Installer\nFeatured apps: Root Browser\n"
        + "Featured apps: Terminal\nFeatured apps: ad\nRoot apps: alpha su\nRoot apps: Zeta su\n",
        scan());

    // Lays out a list tall enough to bind all six rows, so view holders exist for positions 0, 3
    // and 5.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 4000);
    // an installed root app shows its own icon
    ImageView icon = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.icon);
    // (Picasso delivers its loads in batches, after a delay on the clock of the host)
    await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      // Position 5 is Zeta su, com.example.asu, whose icon was set to magenta, so a magenta pixel
      // shows its own icon was loaded. Each round of the wait advances the looper's clock by 200
      // ms.
      return icon.getDrawable() instanceof BitmapDrawable
          && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) == Color.MAGENTA;
    });
    // no ad network fills here, so the ad slot collapses
    assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView
        .findViewById(R.id.ad_car_view).getVisibility());
    // Clears earlier starts, so the next started activity is the one caused by the click.
    shadowOf(app).clearNextStartedActivities();
    // Position 0 is the first featured app, BusyBox Installer.
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_layout).performClick();

    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // The click must schedule an alarm whose PendingIntent targets InstalledEventReceiver with the
    // featured package, and must open that package's store page.
    Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(InstalledEventReceiver.class.getName(), check.getComponent().getClassName());
    assertEquals("com.example.busybox.installer", check.getStringExtra("extraPackageName"));
    assertEquals("https://play.google.com/store/apps/details?id=com.example.busybox.installer",
        shadowOf(app).getNextStartedActivity().getDataString());
  }

  /** A package that a device reported to the server is listed once it is installed. */
  @Test public void listsAnInstalledPackageTheServerKnows() throws Exception {
    RequestBody report = RequestBody.create(MediaType.parse("application/json"),
        "{\"packages\":[\"com.example.known\"]}");
    // Reports the package through the app's own HTTP client, so the request reaches the server the
    // same way the app's requests do; the scan's GET must then return it.
    HttpUtils.getClient().newCall(new Request.Builder()
        .url("http://service.example/rootapps/index.php").post(report).build()).execute().close();
    install("com.example.known", "Known");
    install("com.example.unknown", "Unknown");
    // Only the known package may be listed under Root apps; the unknown one is neither granted nor
    // reported.
    assertTrue(scan().endsWith("Featured apps: ad\nRoot apps: Known\n"));
    assertEquals(List.of("200 [\"com.example.known\"]"),
        exchanges("GET http://service.example/rootapps/get/ -> "));
  }

  @Test public void grantedRootAppsSyncPostsOnlyTheNewPackages() throws Exception {
    grantRoot("com.example.a", "com.example.b");
    scan();
    // Waits for the first sync before scanning again, so the stored set already holds a and b.
    await(() -> exchanges(SYNC).size() == 1);
    scan(); // the same grants
    grantRoot("com.example.a", "com.example.b", "com.example.c");
    scan();
    await(() -> exchanges(SYNC).size() >= 2);
    // The scan with unchanged grants posts nothing, so there are exactly two POSTs: first both
    // packages, then only c.
    assertEquals(List.of("{\"packages\":[\"com.example.a\",\"com.example.b\"]}",
        "{\"packages\":[\"com.example.c\"]}"), exchanges(SYNC));
  }

  private void installXposedModule() {
    PackageInfo module = new PackageInfo();
    module.packageName = "com.example.module";
    module.applicationInfo = new ApplicationInfo();
    module.applicationInfo.packageName = module.packageName;
    module.applicationInfo.metaData = new Bundle();
    module.applicationInfo.metaData.putBoolean("xposedmodule", true);
    shadowOf(app.getPackageManager()).installPackage(module);
  }

  /** Each scan's sync reports the installed Xposed modules when they changed. */
  @Test public void installedXposedModulesAreReportedOnce() throws Exception {
    installXposedModule();
    grantRoot("com.example.a");
    scan();
    await(() -> exchanges(SYNC).size() == 1);
    grantRoot("com.example.a", "com.example.b"); // the same modules
    scan();
    await(() -> exchanges(SYNC).size() == 2); // the sync reports the modules first
    // Only one Xposed report is expected, because the module set did not change between the two
    // scans.
    assertEquals(List.of("{\"packages\":[\"com.example.module\"]}"), exchanges(XPOSED));
  }

  /** Both syncs, failed while the server can't be reached, are sent by the next scan. */
  @Test public void syncsThatFailedAreSentAgain() throws Exception {
    installXposedModule();
    grantRoot("com.example.a");
    server.stop();
    // Points the HTTP proxy at a free port with nothing listening, so both syncs fail to connect.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }
    scan();
    // Waits for two logged errors whose stack traces pass through RootAppScanner.sync, one for
    // each failed sync.
    await(() -> ShadowLog.getLogsForTag("Crashlytics").stream().filter(l -> Arrays
        .toString(l.throwable.getStackTrace()).contains("RootAppScanner.sync")).count() == 2);
    // A new server instance; the next scan must send both syncs that failed.
    server = AppServer.start();
    scan();
    await(() -> exchanges(SYNC).size() == 1);
    assertEquals(List.of("{\"packages\":[\"com.example.module\"]}"), exchanges(XPOSED));
    assertEquals(List.of("{\"packages\":[\"com.example.a\"]}"), exchanges(SYNC));
  }

  /** Holds the scan, once it has posted the granted apps, until the app has synced them. */
  @Subscribe(priority = -1)
  public void holdScanUntilSynced(RootAppScanner.ScanResult result) throws Exception {
    // Runs after the app's own subscribers to this event, because of priority -1. Counts the sync
    // POSTs seen so far, then sleeps in 20 ms steps until one more arrives, for at most 500 steps,
    // about ten seconds.
    int synced = exchanges(SYNC).size();
    for (int i = 0; i < 500 && exchanges(SYNC).size() == synced; i++) {
      Thread.sleep(20);
    }
  }

  /** The sync strips the synced packages from the set the scan is still matching apps against. */
  @Test public void aGrantedAppStaysListedWhileANewGrantIsSynced() throws Exception {
    // synced on an earlier run, to a server that forgot it
    Prefs.getInstance().putStringSet("granted_root_apps", Set.of("com.example.a"));
    // Already in the stored set and granted again, so only c counts as new.
    install("com.example.a", "Granted app");
    grantRoot("com.example.a", "com.example.c");
    // Registering this test lets holdScanUntilSynced stall the scan after it posts its result, so
    // the sync finishes while the scan is still matching apps.
    EventBus.getDefault().register(this);
    // The app must still be listed, even though the sync ran in the middle of the scan.
    assertTrue(scan().contains("Root apps: Granted app"));
    assertEquals(List.of("{\"packages\":[\"com.example.c\"]}"), exchanges(SYNC));
  }
}
