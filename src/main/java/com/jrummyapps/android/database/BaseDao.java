/*
 * Generic SQLite data access for one table per subclass, which supplies the table name, schema
 * hooks, cursor and ContentValues mapping and the database handles. Lookups work by example: query
 * turns an entity into a WHERE clause through buildWhereClause, whose non-id path strips empty
 * values first. insertWithNotify uses query to skip entities that already match a row, then
 * inserts, stores the new row id on the entity and posts a DataChangedEvent for the table over the
 * default EventBus.
 */
package com.jrummyapps.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T extends Entity> {

  public abstract String getTableName();

  protected abstract void onCreateTable(SQLiteDatabase database);

  protected abstract void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion);

  public abstract T fromCursor(Cursor cursor);

  public abstract ContentValues toContentValues(T entity);

  public abstract SQLiteDatabase getReadableDatabase();

  public abstract SQLiteDatabase getWritableDatabase();

  public static void postChange(String tableName) {
    EventBus.getDefault().post(new DataChangedEvent(tableName));
  }

  public String getSelectAllSql() {
    return "SELECT * FROM " + getTableName();
  }

  protected WhereClause buildWhereClause(T entity) {
    WhereClause where = new WhereClause();

    // A positive id matches on rowid alone; otherwise each non-empty column becomes an equality
    // test, e.g. name "a" and count 3 give "name=? AND count=3" with arguments ["a"].
    if (entity.getId() > 0) {
      where.selection = "rowid=" + entity.getId();
      where.selectionArgs = null;
    } else {
      ContentValues contentValues = toContentValues(entity);

      removeEmptyValues(contentValues);

      StringBuilder whereClause = new StringBuilder();

      ArrayList<String> params = new ArrayList<>();

      int size = contentValues.size();

      int index = 1;

      for (String key : contentValues.keySet()) {
        Object value = contentValues.get(key);
        if (value instanceof Boolean) value = (Boolean) value ? 1 : 0; // stored as 1 or 0
        whereClause.append(key).append('=');
        // Numbers, including booleans already turned into 1 or 0, are written straight into the
        // SQL; anything else is bound as a ? argument through its toString.
        if (value instanceof Number) {
          whereClause.append(value.toString());
        } else {
          whereClause.append('?');
          params.add(value.toString());
        }
        // Puts AND only between terms, never after the last one.
        if (index < size) {
          whereClause.append(" AND ");
        }
        index += 1;
      }

      where.selection = whereClause.toString();
      where.selectionArgs = params.toArray(new String[params.size()]);
    }

    return where;
  }

  public long insertWithNotify(T routine, boolean notify) {
    long id = 0;
    try {
      // Returns 0 without inserting when any row already matches the entity, and also when any
      // exception is thrown.
      if (query(routine).size() > 0) {
        return id;
      }

      ContentValues contentValues = toContentValues(routine);

      SQLiteDatabase database = getWritableDatabase();

      id = database.insertWithOnConflict(
          getTableName(),
          null,
          contentValues,
          SQLiteDatabase.CONFLICT_REPLACE
      );

      // A failed insert returns its result without setting the entity's id or posting a change.
      if (id <= 0) {
        return id;
      }
    } catch (Exception e) {
      return id;
    }

    routine.setId(id);

    if (notify) {
      postChange(getTableName());
    }

    return id;
  }

  public long insert(T routine) {
    return insertWithNotify(routine, true);
  }

  public List<T> query(T param) {
    ArrayList<T> arrayList = new ArrayList<>();
    Cursor cursor = null;
    try {
      SQLiteDatabase database = getReadableDatabase();
      // A null example selects every row in the table.
      if (param == null) {
        cursor = database.rawQuery(getSelectAllSql(), null);
      } else {
        WhereClause where = buildWhereClause(param);
        cursor = database.rawQuery(getSelectAllSql() + " WHERE " + where.selection, where.selectionArgs);
      }
      while (cursor.moveToNext()) {
        arrayList.add(fromCursor(cursor));
      }
    } catch (Throwable th) {
      // Errors are only printed, so callers get whatever rows were read before the failure,
      // possibly none.
      th.printStackTrace();
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
      }
    }

    return arrayList;
  }

  private void removeEmptyValues(ContentValues contentValues) {
    // Keys are copied first because entries are removed while looping over them.
    ArrayList<String> keys = new ArrayList<>();
    keys.addAll(contentValues.keySet());

    for (String key : keys) {
      Object value = contentValues.get(key);

      if (value == null) {
        contentValues.remove(key);
        continue;
      }

      if (value instanceof String && TextUtils.isEmpty((String) value)) {
        contentValues.remove(key);
        continue;
      }

      // Zero Integer and Long values count as empty, so a zero column can't be used as a filter;
      // Boolean false is kept and later becomes 0.
      if (value instanceof Integer && ((Integer) value).intValue() == 0) {
        contentValues.remove(key);
        continue;
      }

      if (value instanceof Long && ((Long) value).longValue() == 0) {
        contentValues.remove(key);
      }
    }
  }

}
