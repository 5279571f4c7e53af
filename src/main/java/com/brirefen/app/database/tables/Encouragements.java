/*
 * Defines the encouragements table schema as constants: the name, the columns, and the CREATE and
 * DROP statements. Each row stores a type, title, path, duration and active value. Only active has
 * a default, 0, for inserts that leave it out. Every other non-key column is NOT NULL with no
 * default and must be supplied.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class Encouragements implements BaseColumns {

    public final static String TABLE_NAME = "encouragements";
    /**
     * Codes meant for the integer type column. The schema itself does not limit the column to
     * these two values, so any integer is accepted.
     */
    public static final int TYPE_MINE = 0;
    public static final int TYPE_STARS = 1;

    /**
     * CREATE & DROP TABLE
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + Encouragements.TABLE_NAME + " ("
                    + Encouragements._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + Encouragements.COLUMN_TYPE + " INTEGER NOT NULL , "
                    + Encouragements.COLUMN_TITLE + " TEXT NOT NULL , "
                    + Encouragements.COLUMN_PATH + " TEXT NOT NULL , "
                    + Encouragements.COLUMN_DURATION + " INTEGER NOT NULL , "
                    + Encouragements.COLUMN_ACTIVE + " INTEGER NOT NULL DEFAULT 0 );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + Encouragements.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_TYPE = "type";
    public final static String COLUMN_TITLE = "title";
    public final static String COLUMN_PATH = "path";
    public final static String COLUMN_DURATION = "duration";
    /**
     * SQLite has no boolean type, so this is an INTEGER column that falls back to 0 when an insert
     * omits it.
     */
    public static final String COLUMN_ACTIVE = "active";

}
