/*
 * Runs each list of commands in a fresh shell process through ProcessBuilder and collects what it
 * printed into a ShellResult. Every path ends in exec: Console.run and SU.run pass it the shell
 * name, and ShellExecutor first picks su or sh from SuBinary. No process outlives a call, so state
 * such as a cd does not carry over from one run to the next.
 */
package com.jrummyapps.android.shell;

import android.text.TextUtils;

import com.jrummyapps.android.root.superuser.SuBinary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs shell commands in a real process, as the app's user (sh) or as root (su).
 */
public final class Shell {

  /** Runs commands with sh as the app's user. */
  public static final Console executor = new Console("sh");

  /**
   * Runs the commands, one per line, with {@code shell -c} and collects stdout, stderr and the exit
   * code of the last command. A shell that can't be started gives exit code -1.
   */
  static ShellResult exec(String shell, String... commands) {
    List<String> output = new ArrayList<>();
    final List<String> errorOutput = new ArrayList<>();
    int exitCode = -1;
    try {
      // Joining the commands with newlines makes one -c script, so they run in order in one
      // process.
      final Process process = new ProcessBuilder(shell, "-c", TextUtils.join("\n", commands)).start();
      // Closing stdin at once gives the shell end of input, so a command that reads stdin doesn't
      // wait forever.
      process.getOutputStream().close();
      // stderr is drained on its own thread so a full pipe can't block the process
      Thread errReader = new Thread() {
        @Override public void run() {
          readLines(process.getErrorStream(), errorOutput);
        }
      };
      errReader.start();
      // stdout is read to its end on this thread. waitFor and then join follow, so errorOutput is
      // complete before the result is built.
      readLines(process.getInputStream(), output);
      exitCode = process.waitFor();
      errReader.join();
    } catch (IOException | InterruptedException e) {
      // The exception text becomes an stderr line. If start or waitFor failed, exitCode is still
      // -1, so isSuccessful() is false.
      errorOutput.add(String.valueOf(e.getMessage()));
    }
    return new ShellResult(output, errorOutput, exitCode);
  }

  static void readLines(InputStream in, List<String> lines) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      // An IOException ends the read and keeps the lines gathered so far.
      for (String line; (line = reader.readLine()) != null; ) {
        lines.add(line);
      }
      reader.close();
    } catch (IOException ignored) {
    }
  }

  /** A shell (sh or su) that commands are run in. */
  public static class Console {

    final String shell;

    Console(String shell) {
      this.shell = shell;
    }

    public ShellResult run(String... commands) {
      return exec(shell, commands);
    }
  }

  /** Commands as the app's user. */
  public static final class UserExecutor {

    public static Console openConsole() {
      return executor;
    }
  }

  /** Commands as root through su. */
  public static final class SU {

    public static ShellResult run(String[] commands) {
      return exec("su", commands);
    }
  }

  /** Commands as root through su when su is usable, else as the app's user through sh. */
  public static final class ShellExecutor {

    public static ShellResult run(String[] commands) {
      return openConsole().run(commands);
    }

    public static Console openConsole() {
      // SuBinary is asked again on every call, and a new su Console is made each time; without su,
      // the shared sh executor is used.
      return SuBinary.getInstance().isUsable ? new Console("su") : executor;
    }

    /** False when the kernel has no SELinux; true when enforcing or when its state can't be read. */
    public static boolean isSelinuxEnforcing() {
      if (!new File("/sys/fs/selinux/enforce").exists()) {
        return false;
      }
      ShellResult result = run(new String[]{"cat /sys/fs/selinux/enforce"});
      // For example, stdout "1" gives true and "0" gives false, while a cat that exits non-zero
      // gives true.
      return !result.isSuccessful() || "1".equals(result.getStdout().trim());
    }

    /**
     * @param internal true for the internal version ({@code su -V}), else the display version
     *                 ({@code su -v})
     * @return the first line su prints, or null if su is missing or fails
     */
    public static String getVersion(boolean internal) {
      // Runs through sh, not su, so it works even when su would refuse; only the exit code and the
      // first line matter.
      ShellResult result = executor.run(internal ? "su -V" : "su -v");
      return result.isSuccessful() && !result.output.isEmpty() ? result.output.get(0).trim() : null;
    }
  }
}
