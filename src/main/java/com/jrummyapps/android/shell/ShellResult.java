/*
 * Holds what Shell.exec collected from one process: stdout and stderr as lists of lines, and the
 * exit code. Success depends only on exit code 0; lines on stderr don't change it.
 */
package com.jrummyapps.android.shell;

import android.text.TextUtils;

import java.util.List;

/**
 * The lines a command printed and its exit code.
 */
public class ShellResult {

  /** Lines printed to stdout */
  public final List<String> output;
  /** Lines printed to stderr */
  public final List<String> errorOutput;
  /** Exit code of the shell, -1 if it couldn't be started */
  public final int exitCode;

  public ShellResult(List<String> output, List<String> errorOutput, int exitCode) {
    this.output = output;
    this.errorOutput = errorOutput;
    this.exitCode = exitCode;
  }

  public boolean isSuccessful() {
    return exitCode == 0;
  }

  /** @return stdout, lines joined with '\n' */
  public String getStdout() {
    // For example, lines ["a", "b"] give "a\nb", with no trailing newline.
    return TextUtils.join("\n", output);
  }
}
