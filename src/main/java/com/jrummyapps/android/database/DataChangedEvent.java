/*
 * Carries only the name of the table that changed, so subscribers match on tableName to decide
 * whether to react.
 */
package com.jrummyapps.android.database;

/** Posted on the default EventBus after rows of a table changed. */
public class DataChangedEvent {

  public final String tableName;

  public DataChangedEvent(String tableName) {
    this.tableName = tableName;
  }
}
