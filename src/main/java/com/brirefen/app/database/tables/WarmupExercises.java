/*
 * Schema constants for warmup_exercises. Each row has a required integer fk_warmup_id, an
 * autoincrement _id, a text fk_exercise_id declared NOT NULL, and nullable indications. No UNIQUE
 * constraint spans a warmup and an exercise, so a pairing can repeat.
 */
package com.brirefen.app.database.tables;

import android.provider.BaseColumns;

public class WarmupExercises implements BaseColumns {

    public final static String TABLE_NAME = "warmup_exercises";

    /**
     * CREATE & DROP TABLE
     */
    public static String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + WarmupExercises.TABLE_NAME + " ("
                    + WarmupExercises.COLUMN_WARMUP_ID + " INTEGER NOT NULL ,"
                    + WarmupExercises._ID   + " INTEGER PRIMARY KEY AUTOINCREMENT , "

                    + WarmupExercises.COLUMN_EXERCISE_ID + " TEXT NOT NULL "
                    + " DEFAULT (null) ,"
                    + WarmupExercises.COLUMN_INDICATIONS + " TEXT);";

    public static final String DROP_TABLE =
            "DROP TABLE IF EXISTS " + WarmupExercises.TABLE_NAME + ";";

    /**
     * COLUMNS NAME
     */
    public final static String COLUMN_WARMUP_ID = "fk_warmup_id";
    public final static String COLUMN_EXERCISE_ID = "fk_exercise_id";
    public final static String COLUMN_INDICATIONS = "indications";
}
