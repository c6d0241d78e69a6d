/*
 * Every public call funnels into log, which finds a tag from the stack, writes to the system log
 * and then hands the same call to each planted Tree in planting order. The tree list is
 * copy-on-write, so trees can be planted from any thread while others log, and each log call walks
 * a snapshot.
 */
package com.jrummyapps.android.util;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes to android.util.Log and to every planted {@link Tree}. The tag is the simple name of the
 * calling class.
 */
public final class Logger {

  /** Receives every message logged after it is planted. */
  public abstract static class Tree {
    protected abstract void log(int priority, String tag, String message, Throwable t);
  }

  private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

  public static void plant(Tree tree) {
    TREES.add(tree);
  }

  public static void d(String message) {
    log(Log.DEBUG, message, null);
  }

  public static void warn(String message) {
    log(Log.WARN, message, null);
  }

  public static void warn(String message, Throwable t) {
    log(Log.WARN, message, t);
  }

  public static void error(String message) {
    log(Log.ERROR, message, null);
  }

  public static void error(String message, Throwable t) {
    log(Log.ERROR, message, t);
  }

  public static void error(Throwable t) {
    // The message is the throwable's toString, or "null" when t is null.
    log(Log.ERROR, String.valueOf(t), t);
  }

  private static void log(int priority, String message, Throwable t) {
    String tag = "Logger";
    // The first frames are log itself and Logger's public methods, so the first frame of any other
    // class is the caller; "com.x.FooActivity$1" gives the tag "FooActivity$1".
    for (StackTraceElement element : new Throwable().getStackTrace()) {
      String name = element.getClassName();
      if (!name.equals(Logger.class.getName())) {
        tag = name.substring(name.lastIndexOf('.') + 1);
        break;
      }
    }
    // The system log gets the stack trace appended to the message; trees get the message and the
    // throwable separately.
    Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
    for (Tree tree : TREES) {
      tree.log(priority, tag, message, t);
    }
  }
}
