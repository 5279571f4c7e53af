/*
 * Holds the SQLite schema of the categories table as string constants: the table name, the column
 * names, and ready-made CREATE and DROP statements that database setup code can run. Each row has
 * an autoincrement _id from BaseColumns, a required text category_id, and required title, image
 * and label texts.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class Categories implements BaseColumns {

    /**
     * The category_id column is UNIQUE, so inserting a second row with an existing category_id
     * fails that constraint. Rows are still keyed by the separate _id.
     */
    public final static String TABLE_NAME = "categories";

    /**
     * CREATE & DROP TABLE
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + Categories.TABLE_NAME + " ("

                    + Categories.COLUMN_ID + " TEXT  NOT NULL  UNIQUE , "
                    + Categories._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + Categories.COLUMN_TITLE + " TEXT NOT NULL , "
                    + Categories.COLUMN_IMAGE + " TEXT NOT NULL , "
                    + Categories.COLUMN_LABEL + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + Categories.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_ID = "category_id";
    public final static String COLUMN_TITLE = "title";
    public final static String COLUMN_IMAGE = "image";
    public final static String COLUMN_LABEL = "label";
}
