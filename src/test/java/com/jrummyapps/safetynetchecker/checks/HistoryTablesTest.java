/*
 * Checks that the BusyBox and root check history tables, fetched by name from the shared
 * RootCheckDatabase, refuse an exact duplicate row. The first insert must return a positive id, a
 * repeat must return 0, and a query must find a single match.
 */
package com.jrummyapps.safetynetchecker.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTablesTest {

  /** Job: each history table skips a duplicate insert, and keeps a record that differs in a flag. */
  @Test public void historyTablesSkipDuplicates() {
    // nanoTime gives a timestamp that differs on every run, so rows already in the shared database
    // cannot match these.
    long time = System.nanoTime();
    BusyBoxHistoryTable busybox =
        (BusyBoxHistoryTable) RootCheckDatabase.getInstance().getTable("busybox_check_history");
    BusyBoxCheckRecord installed = new BusyBoxCheckRecord("dev", "model", 35, "build", time, true,
        "/system/xbin/busybox", 99L, "1.35.0", "-rwxr-xr-x");
    assertTrue(busybox.insert(installed) > 0);
    assertEquals(0, busybox.insert(installed));
    assertEquals(1, busybox.query(installed).size());

    RootCheckHistoryTable root =
        (RootCheckHistoryTable) RootCheckDatabase.getInstance().getTable("root_check_history");
    RootCheckRecord granted = new RootCheckRecord("dev", "model", 35, "build", time, true,
        "uid=0(root)", "/system/xbin/su", 99L, "2.82", "-rwsr-xr-x", "SuperSU", true, 12L);
    // Differs from granted only in the second-to-last flag, so it must be stored as a new record.
    RootCheckRecord permissive = new RootCheckRecord("dev", "model", 35, "build", time, true,
        "uid=0(root)", "/system/xbin/su", 99L, "2.82", "-rwsr-xr-x", "SuperSU", false, 12L);
    assertTrue(root.insert(granted) > 0);
    assertEquals(0, root.insert(granted));
    assertTrue(root.insert(permissive) > 0);
    assertEquals(0, root.insert(permissive));
    // Querying by granted must find only its own row, not the permissive one.
    assertEquals(1, root.query(granted).size());
  }
}
