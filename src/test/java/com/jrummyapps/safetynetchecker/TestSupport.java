/*
 * Static helpers shared by the tests: a polling wait that keeps the main looper running, and a
 * shell runner that gets expected values from the host.
 */
package com.jrummyapps.safetynetchecker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work (shell checks, tasks) and the main-thread posts it makes. */
public final class TestSupport {

  private TestSupport() {
  }

  /** Runs the main looper until the condition holds; fails after 20 s. */
  public static void await(BooleanSupplier condition) {
    // The deadline uses the wall clock rather than the looper's clock, because the awaited work
    // runs on real threads.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      try {
        // The short sleep lets background threads make progress between rounds of idling the
        // looper.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** What a command run with sh on this machine prints, trimmed: what the tests compare with. */
  public static String sh(String command) throws Exception {
    Process process = new ProcessBuilder("sh", "-c", command).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output is read to the end before waiting, so a large output cannot fill the pipe and
    // stall the process.
    process.waitFor();
    return out.trim();
  }
}
