/*
 * Checks the logging and analytics hooks, HtmlBuilder's output and FileProvider's path mapping
 * under Robolectric. Crash reports are read back from ShadowLog under the Crashlytics tag and
 * matched by the key text in their message.
 */
package com.jrummyapps.safetynetchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.files.FileProvider;
import com.jrummyapps.android.util.HtmlBuilder;
import com.jrummyapps.android.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The crash reporter and analytics as MainApp sets them up; HtmlBuilder; FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

  /**
   * Returns the first Crashlytics log item whose message contains keys. When none matches, it
   * fails the test with an AssertionError that names the keys.
   */
  private static ShadowLog.LogItem crashReport(String keys) {
    return ShadowLog.getLogsForTag("Crashlytics").stream().filter(r -> r.msg.contains(keys))
        .findFirst().orElseThrow(() -> new AssertionError("no crash report with " + keys));
  }

  @Test public void warningsReachTheCrashReporterAndEventsTheLogger() {
    IllegalStateException cause = new IllegalStateException("cause");
    // A debug message must not reach the crash reporter, which the first assertion checks.
    Logger.d("only debug");
    Logger.warn("disk low");
    Logger.error("failed", cause);
    assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
        .noneMatch(r -> r.msg.contains("only debug")));
    // Priority 5 is Log.WARN. A warning without a throwable is still reported with one, whose
    // message is the warning text.
    assertEquals("disk low",
        crashReport("message=disk low, priority=5, tag=LibraryTest").throwable.getMessage());
    // Priority 6 is Log.ERROR, and the very same cause object must be passed along.
    assertSame(cause, crashReport("message=failed, priority=6, tag=LibraryTest").throwable);
    List<String> events = new ArrayList<>();
    // The logger flattens each event to its name, "where" and "count", so one string shows that
    // all the parameters arrived.
    Analytics.setLogger((name, params) -> events.add(name + " " + params.getString("where")
        + " " + params.getInt("count")));
    Analytics.event("checked").put("where", "test").put("count", 3).send();
    assertEquals(List.of("checked test 3"), events);
  }

  @Test public void htmlBuilderNestsClosesAndEscapes() {
    // The colour's alpha byte 0x80 is dropped, giving "#FF0000". close ends only the bold tag, so
    // the link sits inside the font tag.
    HtmlBuilder html = new HtmlBuilder().paragraph().font().color(0x80FF0000).bold()
        .text("a<b & \"c\"").close().link("http://x/?a=1&b=2", "<x>");
    String expected = "<p><font color=\"#FF0000\"><b>a&lt;b &amp; &quot;c&quot;</b>"
        + "<a href=\"http://x/?a=1&amp;b=2\">&lt;x&gt;</a></font></p>";
    assertEquals(expected, html.toString());
    // toString closes every tag still open, and closing past the last open tag leaves the output
    // unchanged.
    assertEquals(expected, html.close().close().toString());
  }

  /** A sandbox of its own: the provider's roots are fixed at its first use in a sandbox. */
  @Config(instrumentedPackages = "com.jrummyapps.android.files")
  @Test public void fileProviderMapsItsRootsOnly() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File shot = new File(app.getCacheDir(), "shared_images/screenshot.png");
    shot.getParentFile().mkdirs();
    Files.write(shot.toPath(), new byte[] {1, 2, 3});
    // The screenshot sits under the cache root shared_images, so it maps to a content URI that
    // keeps its relative path.
    Uri uri = FileProvider.getUriForFile(app, FileProvider.authority, shot);
    assertEquals("content://" + FileProvider.authority + "/shared_images/screenshot.png", uri.toString());
    try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The size column is read as the string "3" for the three bytes written.
      assertEquals("3", cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)));
      assertTrue(cursor.getColumnIndex("_data") >= 0);
    }
    try {
      // The files directory is not a root, so mapping a file there must throw
      // IllegalArgumentException.
      FileProvider.getUriForFile(app, FileProvider.authority, new File(app.getFilesDir(), "secret"));
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // An encoded "../" path that climbs out of the root must be refused with a
      // SecurityException.
      app.getContentResolver().openInputStream(Uri.withAppendedPath(uri, "..%2F..%2Fshared_prefs"));
      fail();
    } catch (SecurityException expected) {
    }
  }
}
