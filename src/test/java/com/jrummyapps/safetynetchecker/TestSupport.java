package com.jrummyapps.safetynetchecker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work (shell checks, tasks) and the main-thread posts it makes. */
public final class TestSupport {

  private TestSupport() {
  }

  /** Runs the main looper until the condition holds; fails after 20 s. */
  public static void await(BooleanSupplier condition) {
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
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
