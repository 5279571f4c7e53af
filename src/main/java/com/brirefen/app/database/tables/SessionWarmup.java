/*
 * Schema constants for session_warmup. Each row holds a required integer fk_session_id and a
 * required text, keyed by an autoincrement _id. No UNIQUE constraint exists, so one fk_session_id
 * may appear in several rows.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class SessionWarmup implements BaseColumns {

    public final static String TABLE_NAME = "session_warmup";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + SessionWarmup.TABLE_NAME + " ("
                    + SessionWarmup._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + SessionWarmup.COLUMN_SESSION_ID + " INTEGER NOT NULL , "
                    + SessionWarmup.COLUMN_TEXT + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + SessionWarmup.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_SESSION_ID = "fk_session_id";
    public final static String COLUMN_TEXT = "text";
    public final static String COLUMN_ID = "warmup_id";

}
