/*
 * Lazily builds one SQLiteOpenHelper per database object. The first getHelper or getTable call
 * runs createConfig, and the subclass registers its daos during that call. The config is then
 * wrapped in a helper whose create and upgrade callbacks fan out to every registered dao.
 */
package com.jrummyapps.android.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SQLite database made of the tables of its registered {@link BaseDao}s. Subclasses register
 * their daos in {@link #createConfig()}, which runs once, on first use.
 */
public abstract class BaseDatabase {

  /**
   * Keyed by table name and kept in insertion order. Registering a second dao for the same table
   * replaces the first but keeps the table's original place.
   */
  private final Map<String, BaseDao<?>> daos = new LinkedHashMap<>();
  private SQLiteOpenHelper helper;

  public abstract String getName();

  public abstract int getVersion();

  protected abstract DatabaseConfig createConfig();

  protected void registerDao(BaseDao<?> dao) {
    daos.put(dao.getTableName(), dao);
  }

  /** @return The registered dao of the table, or null */
  public BaseDao<?> getTable(String tableName) {
    // Called for its side effect. createConfig, and so dao registration, only runs on first use,
    // and the map would be empty before it.
    getHelper();
    return daos.get(tableName);
  }

  /** Creating or upgrading the database runs each dao's table hook, in registration order. */
  public synchronized SQLiteOpenHelper getHelper() {
    // synchronized so that two threads can't both run createConfig and register the daos twice.
    if (helper == null) {
      DatabaseConfig config = createConfig();
      // The helper is only constructed here; onCreate and onUpgrade run later, when a database is
      // first opened through it.
      helper = new SQLiteOpenHelper(config.context, config.name, null, config.version) {
        @Override public void onCreate(SQLiteDatabase db) {
          for (BaseDao<?> dao : daos.values()) {
            dao.onCreateTable(db);
          }
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          for (BaseDao<?> dao : daos.values()) {
            dao.onUpgradeTable(db, oldVersion, newVersion);
          }
        }
      };
    }
    return helper;
  }
}
