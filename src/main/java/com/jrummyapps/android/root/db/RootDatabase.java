/*
 * Opens a SQLite file read-only. When the app can't read the file, it first makes a copy as root
 * in the cache dir. The open database and the copy are both kept so that close() can release them.
 */
package com.jrummyapps.android.root.db;

import android.database.sqlite.SQLiteDatabase;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.shell.Shell;

import java.io.Closeable;
import java.io.File;

/**
 * Opens another app's SQLite database read-only. A file the app can't read is first copied to the
 * cache dir as root.
 */
public class RootDatabase implements Closeable {

  private final File file;
  /**
   * Stays null when the original was readable, so close() then has no copy to delete.
   */
  private File copy;
  private SQLiteDatabase database;

  public RootDatabase(File file) {
    this.file = file;
  }

  /**
   * @throws android.database.sqlite.SQLiteCantOpenDatabaseException if it can't be opened
   */
  public SQLiteDatabase getDatabase() {
    // The file is opened once, and every later call returns the same handle.
    if (database == null) {
      File db = file;
      if (!file.canRead()) {
        copy = new File(AppContext.getAppContext().getCacheDir(), "root-" + file.getName());
        // chmod 666 lets the app read the copy that root just wrote, which the open below needs.
        Shell.SU.run(new String[]{
            String.format("cat \"%s\" > \"%s\"", file.getAbsolutePath(), copy.getAbsolutePath()),
            String.format("chmod 666 \"%s\"", copy.getAbsolutePath())
        });
        db = copy;
      }
      database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }
    return database;
  }

  /** Closes the database and deletes the copy. */
  @Override public void close() {
    if (database != null) {
      database.close();
    }
    if (copy != null) {
      copy.delete();
    }
  }
}
