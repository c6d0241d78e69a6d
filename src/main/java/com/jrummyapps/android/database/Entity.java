/*
 * Exposes a row's rowid so a dao can read it and assign it after an insert.
 */
package com.jrummyapps.android.database;

/**
 * A row of a {@link BaseDao} table. An id above 0 is the row's rowid; 0 means not saved yet.
 */
public interface Entity {

  long getId();

  /** Called with the new rowid after an insert. */
  void setId(long id);
}
