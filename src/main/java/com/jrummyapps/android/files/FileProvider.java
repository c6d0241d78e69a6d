package com.jrummyapps.android.files;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.Logger;

import java.util.Arrays;

public class FileProvider extends android.support.v4.content.FileProvider {

  /**
   * Computed once at class load from the package name. The application context must already be
   * resolvable at that point.
   */
  public static final String authority = AppContext.getAppContext().getPackageName() + ".fileprovider";

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Workaround:
    // - Get the cursor from the google implementation
    // - Add the _data column to the column names if it is missing
    // - Create a new cursor with those columns and populate the rows with the
    //   same data returned by the google implementation

    final Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

    if (cursor == null) {
      Logger.warn("Not able to apply workaround, super.query(...) returned null");
      return null;
    }

    final String[] originalColumnNames = cursor.getColumnNames();
    final String[] columnNames = ensureDataColumn(originalColumnNames);
    // Only the original columns are copied. An appended _data column gets no value and stays null
    // in every row.
    final int columnCount = originalColumnNames.length;
    final MatrixCursor updatedCursor = new MatrixCursor(columnNames, cursor.getCount());

    if (cursor.moveToFirst()) {
      do {
        MatrixCursor.RowBuilder rowBuilder = updatedCursor.newRow();
        for (int i = 0; i < columnCount; i++) {
          // Every value is copied with getString, so numeric columns such as _size come back as
          // text.
          rowBuilder.add(cursor.getString(i));
        }
      } while (cursor.moveToNext());
    }
    // The original cursor is closed here. The caller owns the returned MatrixCursor.
    cursor.close();
    return updatedCursor;
  }

  private String[] ensureDataColumn(String[] columnNames) {
    for (String s : columnNames) {
      if ("_data".equals(s)) {
        return columnNames;
      }
    }
    String[] updatedColumnNames = Arrays.copyOf(columnNames, columnNames.length + 1);
    updatedColumnNames[columnNames.length] = "_data";
    return updatedColumnNames;
  }

}
