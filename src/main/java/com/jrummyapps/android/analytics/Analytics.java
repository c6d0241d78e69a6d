/*
 * Fans events out to registered loggers. logEvent passes a name and a Bundle to each logger in the
 * order they were added. Event collects parameters into its own Bundle, and send() hands it on the
 * same way. The list is copy-on-write, so adding a logger during a send neither blocks nor
 * disturbs the iteration already running.
 */
package com.jrummyapps.android.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends named events, with optional parameters, to every logger that was set.
 */
public final class Analytics {

  /** Receives each event. */
  public interface Logger {
    void logEvent(String event, Bundle params);
  }

  private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

  /**
   * Adds a logger. Loggers accumulate: each one set receives every later event.
   */
  public static void setLogger(Logger logger) {
    // Nothing stops the same logger being added twice, in which case it receives each event twice.
    LOGGERS.add(logger);
  }

  public static Event event(String name) {
    return new Event(name);
  }

  public static void logEvent(String name) {
    // A fresh empty Bundle is passed, so loggers always get non-null params.
    logEvent(name, new Bundle());
  }

  public static void logEvent(String name, Bundle params) {
    // With no logger set, the event is dropped.
    for (Logger logger : LOGGERS) {
      // Every logger receives the same Bundle object.
      logger.logEvent(name, params);
    }
  }

  /** An event with its parameters, logged by {@link #send()}. */
  public static final class Event {

    private final String name;
    private final Bundle params = new Bundle();

    Event(String name) {
      this.name = name;
    }

    /** The value is stored as its string form. */
    public Event put(String key, Object value) {
      // A null value becomes the string "null". A later put with the same key replaces the earlier
      // value, whatever its type.
      return put(key, String.valueOf(value));
    }

    public Event put(String key, String value) {
      params.putString(key, value);
      return this;
    }

    public Event put(String key, boolean value) {
      params.putBoolean(key, value);
      return this;
    }

    public Event put(String key, int value) {
      params.putInt(key, value);
      return this;
    }

    public Event put(String key, long value) {
      params.putLong(key, value);
      return this;
    }

    public void send() {
      logEvent(name, params);
    }
  }
}
