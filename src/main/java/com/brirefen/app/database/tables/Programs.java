/*
 * Schema constants for the programs table. A row holds a required unique text program_id, a
 * required integer program_api_id, an autoincrement _id and a required name. The _id primary key
 * may follow other columns because SQLite does not fix column order.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class Programs implements BaseColumns {

    public final static String TABLE_NAME = "programs";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + Programs.TABLE_NAME + " ("
                    + Programs.COLUMN_ID + " TEXT  NOT NULL  UNIQUE ,"
                    + Programs.COLUMN_API_ID   + " INTEGER NOT NULL , "

                    + Programs._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + Programs.COLUMN_NAME + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + Programs.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_ID = "program_id";
    public final static String COLUMN_API_ID = "program_api_id";

}
