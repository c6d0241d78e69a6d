/*
 * Exercises the main activity's options menu and the settings screen it opens, under Robolectric.
 * Each test builds a fresh MainActivity, clicks a menu item or a view, then calls next to drain
 * the started-activity queue until the wanted intent appears. It then either checks that intent's
 * extras or builds the target activity from it with start. Share and e-mail texts are compared
 * with runs of newlines collapsed. failingVerdict replaces the last SafetyNet result, so the same
 * menu item can be checked a second time against a failing verdict.
 */
package com.jrummyapps.safetynetchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.preferences.activities.OpenSourceLibrariesActivity;
import com.jrummyapps.android.preferences.fragments.AboutFragment;
import com.jrummyapps.android.preferences.fragments.HelpFragment;
import com.jrummyapps.android.preferences.fragments.SettingsFragment;
import com.jrummyapps.android.safetynet.SafetyNetHelper;
import com.jrummyapps.android.util.HttpUtils;
import com.jrummyapps.safetynetchecker.activities.MainActivity;
import com.jrummyapps.safetynetchecker.models.events.SafetyNetResult;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.Dispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The main menu: share, e-mail report, settings and the settings' About and Help tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

  /**
   * Read before the activity below is built, so a test can wait until getLastResult returns a
   * different object, which means the activity's own check has finished.
   */
  private final SafetyNetResult stale = SafetyNetResult.getLastResult();
  /**
   * JUnit makes a new instance for every test method, so each test gets its own freshly set-up
   * activity.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /** Waits for the next started activity that matches, skipping others. */
  private Intent next(Predicate<Intent> match) {
    // A one-element array lets the lambda hand the match back out, since a lambda can only capture
    // effectively final locals.
    Intent[] found = new Intent[1];
    TestSupport.await(() -> {
      // Each call removes one intent from the queue, so non-matching intents are consumed and
      // lost. When the queue is empty, await idles the main looper and tries again.
      for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
        if (match.test(i)) {
          found[0] = i;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  private <T extends Activity> T start(Class<T> type, Intent intent) {
    // Fails early if the intent names a different activity than the one about to be built from it.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  private MainPreferenceActivity openSettings() {
    shadowOf(activity).clickMenuItem(R.id.action_settings);
    // The first intent with an explicit component is taken to be the settings screen; start then
    // checks that it names MainPreferenceActivity.
    return start(MainPreferenceActivity.class, next(i -> i.getComponent() != null));
  }

  /** A page of the settings, as its pager adapter tags it. */
  private static Fragment page(Activity settings, int position) {
    // Looks in the framework FragmentManager and uses the preferences library's pager id.
    // MainActivityCase.page instead uses the support manager and the app's R.id.pager.
    return settings.getFragmentManager().findFragmentByTag("android:switcher:"
        + com.jrummyapps.android.res.R.id.pager + ":" + position);
  }

  private String send(int menuId, String action) {
    shadowOf(activity).clickMenuItem(menuId);
    // Collapses each run of newlines into one, so blank lines between report sections don't affect
    // the comparison; for example "A\n\nB" becomes "A\nB".
    return next(i -> action.equals(i.getAction()))
        .getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("\n+", "\n");
  }

  /** Keeps a failing verdict (basic integrity off), as an answer from SafetyNet does. */
  private static void failingVerdict() throws Exception {
    // The Response constructor that takes a JSONObject is not public, so it is fetched by
    // reflection and opened with setAccessible.
    Constructor<SafetyNetHelper.Response> c =
        SafetyNetHelper.Response.class.getDeclaredConstructor(JSONObject.class);
    c.setAccessible(true);
    // The new object is dropped at once: the tests rely on the SafetyNetResult constructor itself
    // making it the result that getLastResult returns.
    new SafetyNetResult(c.newInstance(new JSONObject().put("basicIntegrity", false)));
  }

  @Test public void shareCarriesTheVerdictAndDevice() throws Exception {
    // Waits for the activity's own SafetyNet check to publish its result, so the share text is
    // built from a finished verdict.
    TestSupport.await(() -> SafetyNetResult.getLastResult() != stale);
    // the screen is drawn for the screenshot, on the main thread only
    List<Thread> drawnOn = new CopyOnWriteArrayList<>();
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(new View(activity) {
      @Override public void draw(Canvas canvas) {
        drawnOn.add(Thread.currentThread());
        super.draw(canvas);
      }
    });
    // Runs pending layout and drawing first, then clears the list, so only draws caused by the
    // share action are counted.
    shadowOf(Looper.getMainLooper()).idle();
    drawnOn.clear();
    assertEquals("My Robolectric is not rooted. Checked with SafetyNet Checker 1.0.",
        send(R.id.action_share, Intent.ACTION_SEND));
    // The list must hold exactly one entry: a single draw, made on the main looper's thread,
    // during the share.
    assertEquals(List.of(Looper.getMainLooper().getThread()), drawnOn);
    // With only basicIntegrity set to false, the same menu item must now report the device as
    // rooted.
    failingVerdict();
    assertEquals("My Robolectric is rooted. Checked with SafetyNet Checker 1.0.",
        send(R.id.action_share, Intent.ACTION_SEND));
  }

  @Test public void emailReportCarriesDeviceSafetyNetAndBusyBox() throws Exception {
    TestSupport.await(() -> SafetyNetResult.getLastResult() != stale);
    String report = send(R.id.action_email_report, Intent.ACTION_SENDTO);
    // The report must begin with the device section, using the name and model Robolectric reports.
    assertTrue(report, report.startsWith("DEVICE INFORMATION\nNAME: Robolectric\nMODEL: robolectric\n"));
    assertTrue(report, report.contains("\nGOOGLE SAFETY NET REPORT\nSTATUS: PASSED\n"));
    BusyBoxStatus busybox = BusyBoxStatus.getInstance();
    // The expected version and path come from the BusyBox status singleton, which holds what the
    // check found on this machine, so the assertion follows the host.
    assertTrue(report, report.contains("\nBUSYBOX REPORT\nSTATUS: INSTALLED\nVERSION: "
        + busybox.binary.getVersion() + "\nPATH: " + busybox.binary.absolutePath + "\n"));
    failingVerdict();
    report = send(R.id.action_email_report, Intent.ACTION_SENDTO);
    assertTrue(report, report.contains("\nGOOGLE SAFETY NET REPORT\nSTATUS: DIDN'T PASSED\n"));
  }

  @Test public void settingsOpenWithThreeTabsAndTheSwitchSetsThePrompt() {
    MainPreferenceActivity settings = openSettings();
    String[] titles = {"Settings", "About", "Help"};
    Class<?>[] pages = {SettingsFragment.class, AboutFragment.class, HelpFragment.class};
    assertEquals(3, settings.getTabViews().length);
    for (int i = 0; i < 3; i++) {
      assertEquals(titles[i], settings.getTabViews()[i].getContentDescription());
      assertTrue(pages[i].isInstance(page(settings, i)));
    }
    // This test's application: Prefs reads through AppContext, which keeps the sandbox's first.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    // Whatever value is stored, the click must invert it; the default of true only matters when
    // nothing has been stored yet.
    boolean before = prefs.getBoolean("prompt_install_busybox", true);
    ListView list = page(settings, 0).getView().findViewById(android.R.id.list);
    // Lets the preference list lay out its rows before the first row is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    // Row 0 of the Settings page is the switch that toggles the prompt_install_busybox preference.
    list.performItemClick(list.getChildAt(0), 0, 0);
    assertEquals(!before, prefs.getBoolean("prompt_install_busybox", before));
  }

  @Test public void licencesLoadSortedAndAvatarLookupsFailFast() throws Exception {
    page(openSettings(), 1).getView().findViewById(R.id.about_libraries).performClick();
    Intent open = next(i -> i.getComponent() != null);
    // The GitHub avatar lookups go through an HTTPS proxy on a closed local port.
    int port;
    // Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
    // there, so connections to that port are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The old values are kept so the finally block can restore them, or clear them if they were
    // unset, because other tests in the same JVM read these properties.
    String host = swap("https.proxyHost", "127.0.0.1");
    String hostPort = swap("https.proxyPort", String.valueOf(port));
    try {
      ListView list = start(OpenSourceLibrariesActivity.class, open).findViewById(android.R.id.list);
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        // Binds each row through the adapter without any layout, and reads the title from the
        // freshly created view.
        TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
        titles.add(title.getText().toString());
      }
      // The titles must come out in alphabetical order, whatever order the library list is
      // declared in.
      assertEquals(List.of("Android Support Library", "EventBus", "Google Play services Tasks",
          "OkHttp", "Picasso"), titles);
      // The three GitHub projects each fail on the local port, and no call is left running.
      Dispatcher calls = HttpUtils.getClient().dispatcher();
      // Waits for at least three log lines from the licences activity that name the closed port,
      // and for the shared OkHttp client to have no running or queued calls. This way no request
      // is still running when the proxy properties are restored.
      TestSupport.await(() -> ShadowLog.getLogs().stream()
          .filter(l -> l.tag.startsWith("OpenSourceLibrariesActivity")
              && l.msg.contains("127.0.0.1:" + port)).count() >= 3
          && calls.runningCallsCount() + calls.queuedCallsCount() == 0);
    } finally {
      swap("https.proxyHost", host);
      swap("https.proxyPort", hostPort);
    }
  }

  /** Sets or clears a system property; returns the old value. */
  private static String swap(String key, String value) {
    // Returns null when the property was unset, and passing that null back later clears it,
    // restoring the original state.
    String old = System.getProperty(key);
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
    return old;
  }

  /**
   * BugReporter's folder and the FileProvider's roots are fixed at their first use in a sandbox,
   * while Robolectric gives each test new folders: a sandbox of its own (a distinct
   * instrumentedPackages) makes both this test's.
   */
  @Config(instrumentedPackages = "com.jrummyapps.android.util")
  @Test public void bugReportAttachesTheAppInfo() throws Exception {
    MainPreferenceActivity settings = openSettings();
    // Page 2 of the settings pager is the Help tab.
    page(settings, 2).getView().findViewById(R.id.help_send_bug_report).performClick();
    Intent mail = next(i -> Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()));
    ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // The app info file is expected to be the last attachment.
    Uri info = streams.get(streams.size() - 1);
    assertEquals("content://com.jrummyapps.safetynetchecker.fileprovider/bugreport/info.txt",
        info.toString());
    String text;
    // Reading back through the content resolver shows that the file was written under a root the
    // FileProvider serves.
    try (InputStream in = settings.getContentResolver().openInputStream(info)) {
      text = new String(in.readAllBytes(), "UTF-8");
    }
    assertTrue(text, text.startsWith("App name: SafetyNet Checker\n"
        + "Package name: com.jrummyapps.safetynetchecker\nVersion name: 1.0\nVersion code: 1\n"));
  }
}
