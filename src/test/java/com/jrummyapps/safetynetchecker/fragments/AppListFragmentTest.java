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
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jrummyapps.safetynetchecker.InstalledEventReceiver;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.activities.MainActivity;
import com.jrummyapps.safetynetchecker.adapters.AppListAdapter;
import com.jrummyapps.safetynetchecker.models.AppInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {

  private Application app;
  private final List<String> posts = new CopyOnWriteArrayList<>();
  private volatile CountDownLatch holdGet;
  private HttpServer proxy;
  private ActivityController<MainActivity> tab;
  private RecyclerView list;
  private String oldHost, oldPort;

  /** Stands in for service.example as an HTTP proxy; the root app list it serves is empty. */
  @Before public void startProxy() throws Exception {
    app = RuntimeEnvironment.getApplication();
    proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.setExecutor(Executors.newCachedThreadPool());
    proxy.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] out = "[]".getBytes();
      if (ex.getRequestMethod().equals("POST")) {
        posts.add(ex.getRequestURI() + " " + body);
        if (holdGet != null) holdGet.countDown();
      } else if (holdGet != null) {
        try {
          holdGet.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
      }
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    proxy.start();
    oldHost = System.setProperty("http.proxyHost", "127.0.0.1");
    oldPort = System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
  }

  @After public void stopProxy() throws Exception {
    restore("http.proxyHost", oldHost);
    restore("http.proxyPort", oldPort);
    proxy.stop(0);
  }

  private static void restore(String key, String value) {
    if (value == null) System.clearProperty(key); else System.setProperty(key, value);
  }

  private void install(String pkg, String label, String... permissions) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionName = "1.0";
    info.requestedPermissions = permissions;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.dataDir = new File(app.getCacheDir(), pkg).getPath();
    shadowOf(app.getPackageManager()).installPackage(info);
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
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
    StringBuilder text = new StringBuilder("[default]\naccess=prompt\n");
    for (String pkg : packages) text.append('[').append(pkg).append("]\naccess=grant\n");
    Files.write(cfg.toPath(), text.toString().getBytes());
  }

  /** Opens the root apps tab in a new activity (closing the last one) and lists its rows. */
  private String scan() {
    if (tab != null) tab.pause().stop().destroy();
    tab = Robolectric.buildActivity(MainActivity.class).setup();
    ((ViewPager) tab.get().findViewById(R.id.pager)).setCurrentItem(2);
    list = tab.get().getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView()
        .findViewById(R.id.recyclerview);
    AppListAdapter adapter = (AppListAdapter) list.getAdapter();
    await(() -> adapter.getItemCount() > 0);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      Object item = adapter.getItem(i);
      rows.append(app.getString((int) adapter.getHeaderId(i))).append(": ")
          .append(item instanceof AppInfo ? ((AppInfo) item).title : "ad").append('\n');
    }
    return rows.toString();
  }

  @Test public void listsRootAppsAndFeaturedAppsAndAFeaturedClickSchedulesTheInstallCheck() {
    install("com.example.asu", "Zeta su", "android.permission.ACCESS_SUPERUSER");
    install("com.example.zsu", "alpha su", "android.permission.ACCESS_SUPERUSER");
    install("com.example.plain", "Plain");
    assertEquals("Featured apps: BusyBox Installer\nFeatured apps: Root Browser\n"
        + "Featured apps: Terminal\nFeatured apps: ad\nRoot apps: alpha su\nRoot apps: Zeta su\n",
        scan());

    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 4000);
    // no ad network fills here, so the ad slot collapses
    assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView
        .findViewById(R.id.ad_car_view).getVisibility());
    shadowOf(app).clearNextStartedActivities();
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_layout).performClick();

    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(InstalledEventReceiver.class.getName(), check.getComponent().getClassName());
    assertEquals("com.example.busybox.installer", check.getStringExtra("extraPackageName"));
    assertEquals("https://play.google.com/store/apps/details?id=com.example.busybox.installer",
        shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test public void grantedRootAppsSyncPostsOnlyTheNewPackages() throws Exception {
    grantRoot("com.example.a", "com.example.b");
    scan();
    await(() -> posts.size() == 1);
    scan(); // the same grants
    grantRoot("com.example.a", "com.example.b", "com.example.c");
    scan();
    await(() -> posts.size() >= 2);
    String sync = "http://service.example/rootapps/index.php ";
    assertEquals(List.of(sync + "{\"packages\":[\"com.example.a\",\"com.example.b\"]}",
        sync + "{\"packages\":[\"com.example.c\"]}"), posts);
  }

  /** The sync strips the synced packages from the set the scan is still matching apps against. */
  @Test public void aGrantedAppStaysListedWhileANewGrantIsSynced() throws Exception {
    install("com.example.a", "Granted app");
    grantRoot("com.example.a");
    assertTrue(scan().contains("Root apps: Granted app"));
    await(() -> posts.size() == 1);
    grantRoot("com.example.a", "com.example.c");
    holdGet = new CountDownLatch(1); // the root app list answers once the sync has posted
    assertTrue(scan().contains("Root apps: Granted app"));
  }
}
