/*
 * Compares RootInfo.detect with the host's own shell: the id output, root as uid 0, and whether su
 * is on PATH. It then checks the mode and usability of any su found. Finally it overrides a system
 * property and expects no access.
 */
package com.jrummyapps.android.root.superuser;

import static com.jrummyapps.safetynetchecker.TestSupport.sh;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RootInfoTest {

  /** Job: root detection answers like `id` and the su binary on PATH. */
  @Test public void detectAnswersLikeIdAndTheSuBinary() throws Exception {
    String id = sh("id");
    String suOnPath = sh("command -v su");
    RootInfo info = RootInfo.detect();
    assertEquals(id, info.idOutput);
    assertEquals(id.contains("uid=0"), info.isRootUid);
    SuBinary su = info.suBinary;
    // command -v prints nothing when su is not on PATH, so found must match a non-empty result.
    assertEquals(!suOnPath.isEmpty(), su.found);
    if (su.found) {
      // mode read through stat (FileStat) and turned into octal, setuid included
      assertEquals(sh("stat -c %a " + su.file.absolutePath), su.fileInfo.octalMode);
      assertEquals(su.version != null || su.file.canExecute(), su.isUsable);
    }
    // Levels are checked as 3 for uid 0, 4 for a usable su, and 0 otherwise. For example, a
    // non-root user with a usable su expects 4.
    assertEquals(info.isRootUid ? 3 : su.isUsable ? 4 : 0, info.accessLevel);

    // the no-root state the code offers: persist.sys.root_access=0 overrides the checks
    ShadowSystemProperties.override("persist.sys.root_access", "0");
    try {
      assertEquals(0, RootInfo.detect().accessLevel);
    } finally {
      // The reset runs in finally, so later tests see unchanged properties even when the assertion
      // fails.
      ShadowSystemProperties.reset();
    }
  }
}
