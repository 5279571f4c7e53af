/*
 * Schema constants for run_sounds. Each row holds a required integer fk_run_id, an integer
 * timecode and a text file, keyed by an autoincrement _id. Nothing in the schema keeps timecodes
 * unique or ordered per fk_run_id, so any order must come from the query.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class RunSounds implements BaseColumns {

    public final static String TABLE_NAME = "run_sounds";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + RunSounds.TABLE_NAME + " ("
                    + RunSounds.COLUMN_RUN_ID   + " INTEGER NOT NULL , "

                    + RunSounds._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + RunSounds.COLUMN_TIMECODE + " INTEGER NOT NULL , "
                    + RunSounds.COLUMN_FILE + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + RunSounds.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_RUN_ID = "fk_run_id";
    public final static String COLUMN_TIMECODE = "timecode";
    public final static String COLUMN_FILE = "file";
}
