package com.brirefen.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirefen.app.database.tables.Exercises;
import com.brirefen.app.database.tables.Programs;
import com.brirefen.app.database.tables.RunSounds;
import com.brirefen.app.database.tables.SessionRun;
import com.brirefen.app.database.tables.SessionStretch;
import com.brirefen.app.database.tables.SessionWarmup;
import com.brirefen.app.database.tables.Sessions;
import com.brirefen.app.database.tables.StretchExercises;
import com.brirefen.app.database.tables.WarmupExercises;

/**
 * Opens the app database under NAME. The schema is never migrated: every version change rebuilds
 * it from onCreate.
 */
public class WorkoutHelper extends SQLiteOpenHelper {
	private static final String TAG = WorkoutHelper.class.getSimpleName();
	
	public static final String NAME = "com.brirefen.app.db";
	/**
	 * Changing this value drops and recreates every table on the next open, so all stored rows are
	 * lost, history_items included.
	 */
	public static final int VERSION = 11;
	
	public WorkoutHelper(Context context) {
		super(context, NAME, null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Most CREATE statements here have no IF NOT EXISTS. They only succeed because onUpgrade
		// and onDowngrade call dropTables first.
		db.execSQL("CREATE TABLE IF NOT EXISTS categories " +
				"(category_id TEXT  NOT NULL  UNIQUE , "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "title TEXT NOT NULL , "
				+ "image TEXT NOT NULL , "
				+ "label TEXT NOT NULL );");
		
		db.execSQL(Exercises.CREATE_TABLE);
		
		db.execSQL(Programs.CREATE_TABLE);
		
		db.execSQL("CREATE TABLE program_exercises (_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "fk_program_id TEXT NOT NULL , "
				+ "fk_exercise_id TEXT NOT NULL );");

		db.execSQL(RunSounds.CREATE_TABLE);
		
		db.execSQL(SessionRun.CREATE_TABLE);
		
		db.execSQL(SessionStretch.CREATE_TABLE);
		
		db.execSQL(SessionWarmup.CREATE_TABLE);
		
		db.execSQL(Sessions.CREATE_TABLE);
		
		db.execSQL(StretchExercises.CREATE_TABLE);
		
		db.execSQL(WarmupExercises.CREATE_TABLE);
		
		//history
		db.execSQL("CREATE TABLE history_items (_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "type INTEGER NOT NULL DEFAULT 0, "
				+ "distance INTEGER NOT NULL DEFAULT 0, "
				+ "duration INTEGER NOT NULL DEFAULT 0, "
				+ "calorie INTEGER NOT NULL DEFAULT 0, "
				+ "level INTEGER NOT NULL DEFAULT 0, "
				+ "weight REAL NOT NULL DEFAULT 0, "
				+ "created_at TEXT NOT NULL);");
		
		//encouragement
		db.execSQL("CREATE TABLE IF NOT EXISTS encouragements ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ "type INTEGER NOT NULL , "
				+ "title TEXT NOT NULL , "
				+ "path TEXT NOT NULL , "
				+ "duration INTEGER NOT NULL , "
				+ "active INTEGER NOT NULL DEFAULT 0 );");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading keeps no data: tables are dropped, then recreated empty.
		dropTables(db);
		onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int version1, int version2) {
		// Downgrading is handled the same way as upgrading, so no version mismatch is left
		// unhandled.
		dropTables(db);
		onCreate(db);
	}
	
	/**
	 * Must name every table that onCreate creates. A table left out would survive, and the next
	 * plain CREATE TABLE for it would fail.
	 */
	private void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS categories;");
		db.execSQL("DROP TABLE IF EXISTS exercises;");
		db.execSQL("DROP TABLE IF EXISTS programs;");
		db.execSQL("DROP TABLE IF EXISTS program_exercises");
		db.execSQL("DROP TABLE IF EXISTS run_sounds;");
		db.execSQL("DROP TABLE IF EXISTS session_run;");
		db.execSQL("DROP TABLE IF EXISTS session_stretch;");
		db.execSQL("DROP TABLE IF EXISTS session_warmup;");
		db.execSQL("DROP TABLE IF EXISTS sessions;");
		db.execSQL("DROP TABLE IF EXISTS stretch_exercises;");
		db.execSQL("DROP TABLE IF EXISTS warmup_exercises;");
		db.execSQL("DROP TABLE IF EXISTS history_items");
		db.execSQL("DROP TABLE IF EXISTS encouragements;");
	}

}
