/*
 * Schema constants for session_run. Each row stores a required integer fk_session_id, an integer
 * duration and a text value, with an autoincrement _id as key. The schema allows several rows per
 * fk_session_id, since that column carries no UNIQUE constraint.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class SessionRun implements BaseColumns {

    public final static String TABLE_NAME = "session_run";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + SessionRun.TABLE_NAME + " ("
                    + SessionRun._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + SessionRun.COLUMN_SESSION_ID + " INTEGER NOT NULL , "
                    + SessionRun.COLUMN_DURATION + " INTEGER NOT NULL , "
                    + SessionRun.COLUMN_TEXT + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + SessionRun.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_SESSION_ID = "fk_session_id";
    public final static String COLUMN_DURATION = "duration";
    public final static String COLUMN_TEXT = "text";
    public final static String COLUMN_ID = "run_id";

}
