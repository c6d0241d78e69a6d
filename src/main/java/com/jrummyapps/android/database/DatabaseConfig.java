/*
 * Copies the database's name and version at construction, so later changes to what getName or
 * getVersion return don't reach an existing config.
 */
package com.jrummyapps.android.database;

import android.content.Context;

/** What is needed to open a {@link BaseDatabase}: a context, its file name and its version. */
public class DatabaseConfig {

  final Context context;
  final String name;
  final int version;

  public DatabaseConfig(Context context, BaseDatabase database) {
    this.context = context;
    this.name = database.getName();
    this.version = database.getVersion();
  }
}
