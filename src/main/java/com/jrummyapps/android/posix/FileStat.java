/*
 * Reads a file's lstat fields by running stat through the app's shell executor, then parses the
 * first output line into mode, size, uid and gid.
 */
package com.jrummyapps.android.posix;

import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellResult;

/**
 * The mode, size and owner ids of a file, as lstat gives them (a link is not followed).
 */
public class FileStat {

  /**
   * Runs {@code stat}, which doesn't follow links, in the app's shell.
   *
   * @return the file's stat, or null if it can't be read
   */
  public static FileStat stat(String path) {
    // The format prints the mode in hex, then size, uid and gid, separated by spaces. Each single
    // quote in the path is closed, escaped and reopened so the path stays one shell word.
    ShellResult result = Shell.executor.run(
        "stat -c '%f %s %u %g' '" + path.replace("'", "'\\''") + "'");
    if (!result.isSuccessful()) {
      return null;
    }
    // Only the first line of output is parsed, and the hex mode 81a4 becomes 33188.
    String[] fields = result.output.get(0).split(" ");
    return new FileStat(Integer.parseInt(fields[0], 16), Long.parseLong(fields[1]),
        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
  }

  /** The st_mode: file type and permission bits */
  public final int mode;
  /** The size in bytes */
  public final long size;
  /** The owner's user id */
  public final int uid;
  /** The owner's group id */
  public final int gid;

  public FileStat(int mode, long size, int uid, int gid) {
    this.mode = mode;
    this.size = size;
    this.uid = uid;
    this.gid = gid;
  }
}
