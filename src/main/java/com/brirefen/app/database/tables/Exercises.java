/*
 * Describes the exercises table: its name, its column names, and the SQL to create and drop it.
 * Each exercise has a required text exercise_id that must be unique, an autoincrement _id, six NOT
 * NULL content columns, and a nullable text fk_category_id.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class Exercises implements BaseColumns {

    public final static String TABLE_NAME = "exercises";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + Exercises.TABLE_NAME + " ("

                    + Exercises.COLUMN_ID + " TEXT NOT NULL  UNIQUE , "
                    + Exercises._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + Exercises.COLUMN_TITLE + " "
                    + " NOT NULL , "
                    + Exercises.COLUMN_DESCRIPTION + "  NOT NULL , "
                    + Exercises.COLUMN_VIDEO + "  NOT NULL , "
                    + Exercises.COLUMN_IMAGE + "  NOT NULL , "
                    + Exercises.COLUMN_COMMENT +  "  NOT NULL , "
                    + Exercises.COLUMN_INFOS + " "
                    + " NOT NULL , "
                    + Exercises.COLUMN_CATEGORY_ID + " TEXT"
                    + ");";


    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + Exercises.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_TITLE = "title";
    public final static String COLUMN_DESCRIPTION = "description";
    public final static String COLUMN_VIDEO = "video";
    public final static String COLUMN_IMAGE = "image";
    public final static String COLUMN_COMMENT = "comment";
    public final static String COLUMN_INFOS = "infos";
    public final static String COLUMN_CATEGORY_ID = "fk_category_id";
    /**
     * CREATE_TABLE can use this and the other COLUMN_ constants even though they are declared
     * after it. A static final String set from a literal is a compile-time constant, so its value
     * is inlined. If any of them became a non-constant, CREATE_TABLE, which is initialised earlier
     * in textual order, would read null instead.
     */
    public final static String COLUMN_ID = "exercise_id";
}
