/*
 * Checks that MountPoint picks the longest mount from /proc/mounts that holds a path, and that it
 * rejects relative paths.
 */
package com.jrummyapps.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MountPointTest {

  /** Job: the mount holding a path is found in /proc/mounts. */
  @Test public void findsTheLongestMountHoldingThePath() throws Exception {
    // Both a path under /proc and /proc itself map to the /proc mount.
    assertEquals("/proc", MountPoint.parse("/proc/self/status").getPath());
    assertEquals("/proc", MountPoint.parse("/proc").getPath());
    // "/proc" is not a parent of "/procx"
    assertEquals("/", MountPoint.parse("/procx").getPath());
    File dir = Files.createTempDirectory("mount").toFile();
    // Wherever the temp directory lives, its mount's path must be a prefix of it.
    assertTrue(dir.getPath().startsWith(MountPoint.forPath(dir.getPath()).getPath()));
    assertNull(MountPoint.forPath("relative/path"));
  }
}
