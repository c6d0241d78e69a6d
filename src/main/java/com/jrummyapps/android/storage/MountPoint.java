/*
 * Reads /proc/mounts to find the mount that holds a path, and can remount it as root. parse scans
 * every line and keeps the best match; forPath wraps it for callers that want null instead of an
 * exception. A found MountPoint carries device, mount path, file system type and options, and
 * remount builds its mount command from them. Equality and hash use only the mount path.
 */
package com.jrummyapps.android.storage;

import com.jrummyapps.android.shell.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A line of /proc/mounts: the file system that a path lives on.
 */
public class MountPoint {

  /**
   * Finds the mount that holds a path: the longest mount path that is the path or one of its
   * parents.
   *
   * @throws MountException if /proc/mounts can't be read or has no match
   */
  public static MountPoint parse(String path) throws MountException {
    MountPoint found = null;
    try {
      BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          // Fields are 0 device, 1 mount path, 2 type and 3 comma-separated options. Escaped
          // spaces keep a path in one field.
          String[] fields = line.split(" ");
          // /proc/mounts writes a space in a path as \040
          String mountPath = fields[1].replace("\\040", " ");
          // The trailing separator stops /system from claiming /systemfoo. "/" already ends in one
          // and is kept as is.
          String prefix = mountPath.endsWith(File.separator) ? mountPath : mountPath + File.separator;
          // For /system/app, the "/" match (length 1) gives way to "/system" (length 7). Because
          // of >=, a later line with an equally long path replaces an earlier one, so the last
          // listed mount there wins.
          if ((path.equals(mountPath) || path.startsWith(prefix))
              && (found == null || mountPath.length() >= found.path.length())) {
            found = new MountPoint(fields[0], mountPath, fields[2], Arrays.asList(fields[3].split(",")));
          }
        }
      } finally {
        reader.close();
      }
    } catch (IOException e) {
      throw new MountException("Error reading /proc/mounts: " + e.getMessage());
    }
    if (found == null) {
      throw new MountException("No mount point found for " + path);
    }
    return found;
  }

  /**
   * @return the mount that holds the path, or null
   */
  public static MountPoint forPath(String path) {
    try {
      return parse(path);
    } catch (MountException e) {
      return null;
    }
  }

  private final String device;
  private final String path;
  private final String type;
  private final List<String> options;

  MountPoint(String device, String path, String type, List<String> options) {
    this.device = device;
    this.path = path;
    this.type = type;
    this.options = options;
  }

  public String getPath() {
    return path;
  }

  /**
   * @return true when mounted read-only, so it can be remounted read-write and back
   */
  public boolean isRemountable() {
    // Only an option entry that is exactly "ro" counts, so rw mounts give false.
    return options.contains("ro");
  }

  /**
   * Remounts as root.
   *
   * @param mode "rw" or "ro"
   * @return true if the mount command succeeded
   */
  public boolean remount(String mode) {
    // mode becomes the remount option; type, device and path come from the parsed line.
    String command = String.format("mount -o remount,%s -t %s \"%s\" \"%s\"", mode, type, device, path);
    return Shell.ShellExecutor.run(new String[]{command}).isSuccessful();
  }

  @Override public boolean equals(Object o) {
    // Two entries for the same mount path are equal even if their device or options differ.
    return o instanceof MountPoint && ((MountPoint) o).path.equals(path);
  }

  @Override public int hashCode() {
    return path.hashCode();
  }

  public static class MountException extends Exception {

    public MountException(String message) {
      super(message);
    }
  }
}
