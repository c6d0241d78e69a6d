/*
 * Maps root check records to and from the root_check_history table in the shared rootcheck
 * database. The CREATE TABLE list, the keys written by toContentValues and the names read in
 * fromCursor all name the same fourteen columns, so renaming a column in one place means renaming
 * it in all three. Readable and writable handles come from the RootCheckDatabase singleton's
 * helper, the same one the BusyBox history uses.
 */
package com.jrummyapps.safetynetchecker.checks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jrummyapps.android.database.BaseDao;

public class RootCheckHistoryTable extends BaseDao<RootCheckRecord> {

    @Override
    protected void onCreateTable(SQLiteDatabase db) {
        // Fifteen placeholders, one for the table name and fourteen for the columns, match the
        // fifteen arguments that follow. The columns are untyped, and onUpgradeTable does nothing,
        // so a table already created keeps this column set.
        db.execSQL(String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
                getTableName(),
                "device", "model", "sdk", "build", "timestamp", "access_granted", "stdout",
                "binary_path", "binary_version", "binary_timestamp", "binary_permissions", "superuser_app", "selinux",
                "runtime"));
    }

    @Override
    protected void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getTableName() {
        return "root_check_history";
    }

    @Override
    public ContentValues toContentValues(RootCheckRecord entity) {
        ContentValues values = new ContentValues();
        values.put("device", entity.device);
        values.put("model", entity.model);
        values.put("sdk", entity.sdk);
        values.put("build", entity.build);
        values.put("timestamp", entity.timestamp);
        // The booleans access_granted and selinux are bound as 1 or 0. fromCursor restores them by
        // comparing with 1, so only a stored 1 reads back as true.
        values.put("access_granted", entity.accessGranted);
        values.put("stdout", entity.stdout);
        values.put("binary_path", entity.binaryPath);
        values.put("binary_timestamp", entity.binaryTimestamp);
        values.put("binary_version", entity.binaryVersion);
        values.put("binary_permissions", entity.binaryPermissions);
        values.put("superuser_app", entity.superuserApp);
        values.put("selinux", entity.selinux);
        values.put("runtime", entity.runtime);
        return values;
    }

    @Override
    public RootCheckRecord fromCursor(Cursor cursor) {
        String device = cursor.getString(cursor.getColumnIndex("device"));
        String model = cursor.getString(cursor.getColumnIndex("model"));
        int sdk = cursor.getInt(cursor.getColumnIndex("sdk"));
        String build = cursor.getString(cursor.getColumnIndex("build"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        // Columns are resolved by name, so reading does not depend on the column order in CREATE
        // TABLE.
        boolean access = cursor.getInt(cursor.getColumnIndex("access_granted")) == 1;
        String stdout = cursor.getString(cursor.getColumnIndex("stdout"));
        String binaryPath = cursor.getString(cursor.getColumnIndex("binary_path"));
        long binaryTimestamp = cursor.getLong(cursor.getColumnIndex("binary_timestamp"));
        String binaryVersion = cursor.getString(cursor.getColumnIndex("binary_version"));
        String binaryPermissions = cursor.getString(cursor.getColumnIndex("binary_permissions"));
        String superuserApp = cursor.getString(cursor.getColumnIndex("superuser_app"));
        boolean selinux = cursor.getInt(cursor.getColumnIndex("selinux")) == 1;
        long runtime = cursor.getLong(cursor.getColumnIndex("runtime"));
        return new RootCheckRecord(device, model, sdk, build, timestamp, access, stdout, binaryPath,
                binaryTimestamp, binaryVersion, binaryPermissions, superuserApp, selinux, runtime);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return RootCheckDatabase.getInstance().getHelper().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return RootCheckDatabase.getInstance().getHelper().getWritableDatabase();
    }
}
