/*
 * Schema constants for stretch_exercises. Each row has a required integer fk_stretch_id, an
 * autoincrement _id, a required text fk_exercise_id and nullable indications. CREATE_TABLE quotes
 * the table name with double quotes while DROP_TABLE does not. SQLite resolves both to the same
 * table because the name has no special characters.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class StretchExercises implements BaseColumns {

    public final static String TABLE_NAME = "stretch_exercises";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS \"" + StretchExercises.TABLE_NAME + "\" ("
                    + StretchExercises.COLUMN_STRETCH_ID   + " INTEGER NOT NULL , "

                    + StretchExercises._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + StretchExercises.COLUMN_EXERCISE_ID + " TEXT NOT NULL , "
                    + StretchExercises.COLUMN_INDICATIONS + " TEXT);";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + StretchExercises.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_STRETCH_ID = "fk_stretch_id";
    public final static String COLUMN_EXERCISE_ID = "fk_exercise_id";
    public final static String COLUMN_INDICATIONS = "indications";

}
