/*
 * Reads a whole file through cat, as the app's user when the file is readable and through su
 * otherwise. The text is kept only when the shell exits with code 0.
 */
package com.jrummyapps.android.root.io;

import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellResult;

import java.io.File;

/**
 * Reads text files, as root when the app can't read them.
 */
public class RootFileReader {

  /**
   * @return the file's lines joined with '\n', or null if it can't be read
   */
  public static String read(File file) {
    String command = String.format("cat \"%s\"", file.getAbsolutePath());
    ShellResult result = file.canRead() ? Shell.executor.run(command) : Shell.SU.run(new String[]{command});
    // A shell that couldn't start has exit code -1, so it also gives null.
    return result.isSuccessful() ? result.getStdout() : null;
  }
}
