/*
 * Stores BusyBox check records in the busybox_check_history table of the shared RootCheckDatabase.
 * saveCheck is the entry point: it builds a record from a status, sends every field as an
 * analytics event, then inserts the record through the base DAO. toContentValues and fromCursor
 * map the same ten column names in opposite directions. Database handles come from the singleton's
 * helper, and the table must already be registered there, as RootCheckDatabase.createConfig does,
 * for saveCheck's lookup by name to find it.
 */
package com.jrummyapps.safetynetchecker.checks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.database.BaseDao;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;

public class BusyBoxHistoryTable extends BaseDao<BusyBoxCheckRecord> {

    /**
     * The table is fetched by its string name and cast to this class, so that string must stay
     * equal to getTableName.
     */
    public static void saveCheck(BusyBoxStatus status) {
        BusyBoxHistoryTable history =
                (BusyBoxHistoryTable) RootCheckDatabase.getInstance().getTable("busybox_check_history");
        BusyBoxCheckRecord record = new BusyBoxCheckRecord(status);
        Analytics.event("BusyBox Check")
                .put("device", record.device)
                .put("model", record.model)
                .put("sdk", record.sdk)
                .put("build", record.build)
                .put("timestamp", record.timestamp)
                .put("is_installed", record.isInstalled)
                .put("binary_path", record.binaryPath)
                .put("binary_timestamp", record.binaryTimestamp)
                .put("binary_version", record.binaryVersion)
                .put("binary_permissions", record.binaryPermissions)
                .send();
        history.insert(record);
    }

    @Override
    protected void onCreateTable(SQLiteDatabase db) {
        // There is one placeholder for the table name plus ten for the columns, matching the
        // eleven arguments. The columns have no declared types, so SQLite keeps each value as it
        // is bound. onUpgradeTable does nothing, so a table already created on a device keeps this
        // column set.
        db.execSQL(String.format("CREATE TABLE %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
                getTableName(),
                "device", "model", "sdk", "build", "timestamp", "is_installed", "binary_path", "binary_version",
                "binary_timestamp", "binary_permissions"));
    }

    @Override
    protected void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getTableName() {
        return "busybox_check_history";
    }

    @Override
    public ContentValues toContentValues(BusyBoxCheckRecord entity) {
        ContentValues values = new ContentValues();
        values.put("device", entity.device);
        values.put("model", entity.model);
        values.put("sdk", entity.sdk);
        values.put("build", entity.build);
        values.put("timestamp", entity.timestamp);
        // The Boolean is bound as the integer 1 or 0, which fromCursor turns back into a boolean
        // by comparing with 1.
        values.put("is_installed", entity.isInstalled);
        values.put("binary_path", entity.binaryPath);
        values.put("binary_timestamp", entity.binaryTimestamp);
        values.put("binary_version", entity.binaryVersion);
        values.put("binary_permissions", entity.binaryPermissions);
        return values;
    }

    @Override
    public BusyBoxCheckRecord fromCursor(Cursor cursor) {
        // Columns are found by name rather than position, so the column order in CREATE TABLE does
        // not affect reading.
        String device = cursor.getString(cursor.getColumnIndex("device"));
        String model = cursor.getString(cursor.getColumnIndex("model"));
        int sdk = cursor.getInt(cursor.getColumnIndex("sdk"));
        String build = cursor.getString(cursor.getColumnIndex("build"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        boolean isInstalled = cursor.getInt(cursor.getColumnIndex("is_installed")) == 1;
        String binaryPath = cursor.getString(cursor.getColumnIndex("binary_path"));
        long binaryTimestamp = cursor.getLong(cursor.getColumnIndex("binary_timestamp"));
        String binaryVersion = cursor.getString(cursor.getColumnIndex("binary_version"));
        String binaryPermissions = cursor.getString(cursor.getColumnIndex("binary_permissions"));
        return new BusyBoxCheckRecord(device, model, sdk, build, timestamp, isInstalled, binaryPath, binaryTimestamp,
                binaryVersion, binaryPermissions);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Both accessors go through the singleton's helper, so this table shares one database file
        // with the root check history.
        return RootCheckDatabase.getInstance().getHelper().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return RootCheckDatabase.getInstance().getHelper().getWritableDatabase();
    }
}
