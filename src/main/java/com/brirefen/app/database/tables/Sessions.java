/*
 * Schema constants for the sessions table. Each row has an autoincrement _id, a required text
 * fk_program_id, an integer level that becomes 0 when an insert omits it, and a nullable text
 * rest. Level's default comes from the separately concatenated DEFAULT 0 clause.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class Sessions implements BaseColumns {

    public final static String TABLE_NAME = "sessions";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + Sessions.TABLE_NAME + " ("
                    + Sessions._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + Sessions.COLUMN_PROGRAM_ID + " TEXT NOT NULL , "
                    + Sessions.COLUMN_LEVEL + " INTEGER NOT NULL " + " DEFAULT 0, "
                    + Sessions.COLUMN_REST + " TEXT);";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + Sessions.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_PROGRAM_ID = "fk_program_id";
    public final static String COLUMN_LEVEL = "level";
    public final static String COLUMN_REST = "rest";
    public final static String COLUMN_ID = "session_id";

}
