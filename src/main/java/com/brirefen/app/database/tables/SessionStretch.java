/*
 * Schema constants for session_stretch: an autoincrement _id, a required integer duration and
 * text, and an integer fk_session_id. That last column has no NOT NULL, so a row may be stored
 * without a session value, unlike session_run and session_warmup.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class SessionStretch implements BaseColumns {

    public final static String TABLE_NAME = "session_stretch";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + SessionStretch.TABLE_NAME + " ("
                    + SessionStretch._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + SessionStretch.COLUMN_DURATION + " INTEGER NOT NULL , "
                    + SessionStretch.COLUMN_TEXT + " TEXT NOT NULL , "
                    + SessionStretch.COLUMN_SESSION_ID + " INTEGER);";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + SessionStretch.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_SESSION_ID = "fk_session_id";
    public final static String COLUMN_DURATION = "duration";
    public final static String COLUMN_TEXT = "text";
    public final static String COLUMN_ID = "stretch_id";

}
