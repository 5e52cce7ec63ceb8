/*
 * Opens the app's SQLite database and defines its three tables: a global table holding settings
 * text and temporary output text, per-minute output records keyed by an integer time, and analysis
 * settings keyed by name. Both connections are opened in the constructor, so creating the helper
 * is what triggers table creation on a fresh database. onUpgrade and onDowngrade create the schema
 * only when the global table is absent, and they never alter or migrate tables that already exist.
 */
package com.synonix.capanalyzer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "esy_device.db";

    public static final String GLOBAL_SETTINGS_TABLE = "global";
    public static final String GLOBAL_SETTINGS_COLUMN_SETTINGS = "settings";
    public static final String GLOBAL_SETTINGS_COLUMN_TEMP_OUTPUT_DATA = "temp_output_data";

    public static final String OUTPUT_DATA_TABLE = "output_data";
    public static final String OUTPUT_DATA_COLUMN_TIME = "time";
    public static final String OUTPUT_DATA_COLUMN_DATA = "data";

    public static final String ANALYSIS_SETTINGS_TABLE = "analysis_settings";
    public static final String ANALYSIS_SETTINGS_COLUMN_NAME = "name";
    public static final String ANALYSIS_SETTINGS_COLUMN_DATA = "data";
    public static final String ANALYSIS_SETTINGS_COLUMN_MODIFIED_TIME = "modified_time";

    private static final String SQL_CREATE_GLOBAL_SETTINGS =
            "CREATE TABLE " + GLOBAL_SETTINGS_TABLE + " (" +
                    GLOBAL_SETTINGS_COLUMN_SETTINGS + " TEXT," +
                    GLOBAL_SETTINGS_COLUMN_TEMP_OUTPUT_DATA + " TEXT)";

    /**
     * The time column is an INTEGER PRIMARY KEY, so SQLite uses it as the row id and allows one
     * row per time value; lookups and updates elsewhere match on it exactly.
     */
    private static final String SQL_CREATE_OUTPUT_DATA =
            "CREATE TABLE " + OUTPUT_DATA_TABLE + " (" +
                    OUTPUT_DATA_COLUMN_TIME + " INTEGER PRIMARY KEY," +
                    OUTPUT_DATA_COLUMN_DATA + " TEXT)";

    /**
     * The name is the primary key, so each name can hold only one settings row.
     */
    private static final String SQL_CREATE_ANALYSIS_SETTINGS =
            "CREATE TABLE " + ANALYSIS_SETTINGS_TABLE + " (" +
                    ANALYSIS_SETTINGS_COLUMN_NAME + " TEXT PRIMARY KEY," +
                    ANALYSIS_SETTINGS_COLUMN_DATA + " TEXT ," +
                    ANALYSIS_SETTINGS_COLUMN_MODIFIED_TIME + " INTEGER)";

    public SQLiteDatabase dbWrite;
    public SQLiteDatabase dbRead;

    /**
     * getWritableDatabase runs onCreate or onUpgrade on first open, so any schema error surfaces
     * here, in the constructor.
     */
    public DeviceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.dbWrite = this.getWritableDatabase();
        this.dbRead = this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_GLOBAL_SETTINGS);
        db.execSQL(SQL_CREATE_OUTPUT_DATA);
        db.execSQL(SQL_CREATE_ANALYSIS_SETTINGS);

        // Seeds one row into the global table, with an empty JSON object in each of its two
        // columns.
        ContentValues values = new ContentValues();

        values.put(GLOBAL_SETTINGS_COLUMN_SETTINGS, "{}");
        values.put(GLOBAL_SETTINGS_COLUMN_TEMP_OUTPUT_DATA, "{}");
        db.insert(GLOBAL_SETTINGS_TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration of existing rows happens here. The creation steps run only when the tables
        // are missing, since they would fail on tables kept from another version.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[]{GLOBAL_SETTINGS_TABLE}) == 0) {
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegating here replaces SQLiteOpenHelper's default, which throws when the stored
        // version is higher than DATABASE_VERSION.
        onUpgrade(db, oldVersion, newVersion);
    }
}
