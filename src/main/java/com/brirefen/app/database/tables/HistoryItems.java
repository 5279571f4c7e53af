/*
 * Defines the history_items table schema as constants. Each row has an integer type code, then
 * distance, duration, calorie and level integers and a REAL weight, all defaulting to 0. The
 * created_at text is required.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class HistoryItems implements BaseColumns {

    /**
     * Unlike most tables in this package, CREATE_TABLE has no IF NOT EXISTS. It succeeds only when
     * history_items is absent and fails with a table-exists error otherwise, so running DROP_TABLE
     * first makes it repeatable.
     */
    public final static String TABLE_NAME = "history_items";
    /**
     * Type codes 1 to 3 for the type column. The column's own default of 0 matches none of them,
     * so a row inserted without a type gets a code outside this set.
     */
    public static final int TYPE_SESSION = 0x01;
    public static final int TYPE_LEVEL = 0x02;
    public static final int TYPE_WEIGHT = 0x03;


    /**
     * CREATE & DROP TABLE
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + HistoryItems.TABLE_NAME + " ("
                    + HistoryItems._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + HistoryItems.COLUMN_HYSTORY_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_DISTANCE + " INTEGER NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_CALORIE + " INTEGER NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_LEVEL + " INTEGER NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_WEIGHT + " REAL NOT NULL DEFAULT 0, "
                    + HistoryItems.COLUMN_DATE + " TEXT NOT NULL"
                    + ");";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + HistoryItems.TABLE_NAME;

    public final static String COLUMN_HYSTORY_TYPE = "type";
    public final static String COLUMN_DISTANCE = "distance";
    public final static String COLUMN_DURATION = "duration";
    public final static String COLUMN_CALORIE = "calorie";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_WEIGHT = "weight";
    public final static String COLUMN_DATE = "created_at";
}
