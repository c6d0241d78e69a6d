/*
 * Drives the first two result pages of the launched activity: the SafetyNet verdict page and the
 * BusyBox page. SafetyNet answers come either from the stub attestation client or from a shadow
 * that makes every attestation fail. The stub's verdict follows Build.TAGS and any su binaries on
 * disk. Results arrive asynchronously, so each test polls with await before reading views. The
 * BusyBox test checks the shown details against the real busybox file on this host and against the
 * rows saved to the history table.
 */
package com.jrummyapps.safetynetchecker.fragments;

import static com.jrummyapps.safetynetchecker.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jrummyapps.android.os.AndroidVersion;
import com.jrummyapps.safetynetchecker.MainActivityCase;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.checks.BusyBoxCheckRecord;
import com.jrummyapps.safetynetchecker.checks.BusyBoxHistoryTable;
import com.jrummyapps.safetynetchecker.checks.RootCheckDatabase;
import com.jrummyapps.safetynetchecker.utils.DeviceInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ResultFragmentsTest extends MainActivityCase {

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  @Test public void safetyNetPassesOnCleanDeviceAndFailsWithTestKeys() {
    // Saved so the finally block can put back the static Build.TAGS for later tests.
    String tags = Build.TAGS;
    start(null);
    SafetyNetCheckingFragment fragment = page(0);
    View above = fragment.findById(R.id.text_above_svg);
    String device = DeviceInfo.getInstance().getDeviceName();
    // Polls until the verdict text matches, since the check completes after start returns.
    await(() -> text(above).equals("Your " + device + " passes SafetyNet"));
    assertEquals("Running Android " + Build.VERSION.RELEASE + " ("
        + AndroidVersion.getInstance().getName() + ")", text(fragment.findById(R.id.text_below_svg)));

    // With test-keys in the tags, the stub client reports ctsProfileMatch false, so the refreshed
    // check should say the device fails.
    ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
    try {
      controller.get().findViewById(R.id.action_refresh).performClick();
      await(() -> text(above).equals("Your " + device + " fails SafetyNet"));
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
    }
    // The check shown again keeps one device table (title + table), not a copy per check.
    assertEquals(2, fragment.<ViewGroup>findById(R.id.properties_layout).getChildCount());

    // That table has no rows on this host (Build's fields aren't final under Robolectric), so a
    // row's click handler is used directly.
    fragment.new CopyOnClickListener("MODEL", "Pixel 9").onClick(above);
    // The listener is expected to have put a clip labelled with the property name and holding its
    // value.
    ClipData clip = controller.get().getSystemService(ClipboardManager.class).getPrimaryClip();
    assertEquals("MODEL", clip.getDescription().getLabel().toString());
    assertEquals("Pixel 9", clip.getItemAt(0).getText().toString());
  }

  /** SafetyNet on a device without Play services: every attestation fails. */
  @Implements(SafetyNetClient.class)
  public static class NoPlayServices {
    /**
     * Replaces the stub client's attest, so the check gets a failed task instead of a JWS.
     */
    @Implementation protected Task<String> attest(byte[] nonce) {
      return Tasks.forException(new IOException("no Play services"));
    }
  }

  @Config(shadows = NoPlayServices.class)
  @Test public void aFailedSafetyNetCheckEndsTheProgressAndSaysWhy() {
    start(null);
    SafetyNetCheckingFragment fragment = page(0);
    // The snackbar view exists only once the failure is shown, so the test waits for it to appear.
    await(() -> controller.get().findViewById(R.id.snackbar_text) != null);
    assertEquals("The SafetyNet check failed: java.io.IOException: no Play services",
        text(controller.get().findViewById(R.id.snackbar_text)));
    assertEquals(View.GONE, fragment.findById(R.id.cpb).getVisibility());
  }

  @Test public void busyBoxInstalledWithDetailsAppletsAndHistory() throws Exception {
    BusyBoxHistoryTable history = (BusyBoxHistoryTable) RootCheckDatabase.getInstance()
        .getTable("busybox_check_history");
    // Counted before start, so the later size check proves this run added at least one record.
    int saved = history.query(null).size();
    start(null);
    BusyboxResultFragment fragment = page(1);
    await(() -> text(fragment.findById(R.id.text_below_svg))
        .equals("BusyBox is correctly installed."));

    // Child 1 of the details layout is the table, and its rows 0, 1 and 2 hold the path, the mode
    // and the version.
    TableLayout details = (TableLayout) fragment.<ViewGroup>findById(R.id.details_layout)
        .getChildAt(1);
    String path = value(details, 0);
    String version = value(details, 2);
    assertTrue(path, path.endsWith("/busybox") && Files.isExecutable(Paths.get(path)));
    String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
    // Row 1 must begin with a dash and the permission string, e.g. mode rwxr-xr-x gives a text
    // starting "-rwxr-xr-x (".
    assertTrue(value(details, 1), value(details, 1).startsWith("-" + mode + " ("));
    // Digits in dot-separated groups, at least two: 1.36.1 matches, but 1 or 1.36.1-x do not.
    assertTrue(version, version.matches("\\d+(\\.\\d+)+"));
    View applets = fragment.findById(R.id.properties_layout);
    assertTrue(applets.findViewWithTag("ls") != null && applets.findViewWithTag("sh") != null);

    List<BusyBoxCheckRecord> records = history.query(null);
    assertTrue(records.size() > saved);
    // The newest record is taken as this run's, so it must match what the page showed.
    BusyBoxCheckRecord last = records.get(records.size() - 1);
    assertTrue(last.isInstalled);
    assertEquals(path, last.binaryPath);
    assertEquals(version, last.binaryVersion);
  }

  private static String value(TableLayout table, int row) {
    // The value is the second child of each table row.
    return text(((ViewGroup) table.getChildAt(row)).getChildAt(1));
  }

  @Test public void tappedAppletShowsItsUsage() {
    start(null);
    View page = page(1).getView();
    await(() -> page.findViewWithTag("ls") != null);
    page.findViewWithTag("ls").performClick();
    // The dialog appears only after the click's work runs, so the test waits until the latest
    // dialog is an AlertDialog.
    await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("ls", text(dialog.findViewById(R.id.alertTitle)));
    assertTrue(text(dialog.findViewById(android.R.id.message)).startsWith("Usage: ls "));
  }
}
