/*
 * Schema constants for program_exercises. Each row pairs a required fk_program_id text with a
 * required fk_exercise_id text under an autoincrement _id. No UNIQUE constraint covers the pair,
 * so the same pairing can be stored twice. CREATE_TABLE has no IF NOT EXISTS.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class ProgramExercises implements BaseColumns {


    public final static String TABLE_NAME = "program_exercises";

    /**
     * CREATE & DROP TABLE
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + ProgramExercises.TABLE_NAME + " ("
                    + ProgramExercises._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + ProgramExercises.COLUMN_PROGRAM_ID + " TEXT NOT NULL , "
                    + ProgramExercises.COLUMN_EXERCISE_ID + " TEXT NOT NULL );";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + ProgramExercises.TABLE_NAME;

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_PROGRAM_ID = "fk_program_id";
    public final static String COLUMN_EXERCISE_ID = "fk_exercise_id";

}
