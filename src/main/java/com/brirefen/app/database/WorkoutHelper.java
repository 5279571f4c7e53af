/*
 * Creates and versions the SQLite database behind the workout content provider. onCreate runs each
 * table class's CREATE_TABLE statement, thirteen in all. Any version change, up or down, runs each
 * DROP_TABLE statement and then onCreate again, so the schema is rebuilt rather than migrated.
 */
package com.brirefen.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirefen.app.database.tables.Categories;
import com.brirefen.app.database.tables.Encouragements;
import com.brirefen.app.database.tables.Exercises;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.database.tables.ProgramExercises;
import com.brirefen.app.database.tables.Programs;
import com.brirefen.app.database.tables.RunSounds;
import com.brirefen.app.database.tables.SessionRun;
import com.brirefen.app.database.tables.SessionStretch;
import com.brirefen.app.database.tables.SessionWarmup;
import com.brirefen.app.database.tables.Sessions;
import com.brirefen.app.database.tables.StretchExercises;
import com.brirefen.app.database.tables.WarmupExercises;

public class WorkoutHelper extends SQLiteOpenHelper {
	private static final String TAG = WorkoutHelper.class.getSimpleName();
	
	/**
	 * Database file name opened through SQLiteOpenHelper; a different name opens a different,
	 * separate file.
	 */
	public static final String NAME = "com.brirefen.app.db";
	/**
	 * Compared with the version stored in the file on open; raising it runs onUpgrade and lowering
	 * it runs onDowngrade.
	 */
	public static final int VERSION = 11;
	
	public WorkoutHelper(Context context) {
		// A null cursor factory means the default cursors are used; the file is opened only on the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, NAME, null, VERSION);
	}
	
	/**
	 * SQLiteOpenHelper calls this when the file is first created, and the upgrade and downgrade
	 * paths below call it again after dropping.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Categories.CREATE_TABLE);
		
		db.execSQL(Exercises.CREATE_TABLE);
		
		db.execSQL(Programs.CREATE_TABLE);
		
		db.execSQL(ProgramExercises.CREATE_TABLE);

		db.execSQL(RunSounds.CREATE_TABLE);
		
		db.execSQL(SessionRun.CREATE_TABLE);
		
		db.execSQL(SessionStretch.CREATE_TABLE);
		
		db.execSQL(SessionWarmup.CREATE_TABLE);
		
		db.execSQL(Sessions.CREATE_TABLE);
		
		db.execSQL(StretchExercises.CREATE_TABLE);
		
		db.execSQL(WarmupExercises.CREATE_TABLE);
		
		//history
		db.execSQL(HistoryItems.CREATE_TABLE);
		
		//encouragement
		db.execSQL(Encouragements.CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds instead of migrating, so rows written under the old version are not carried
		// over.
		dropTables(db);
		onCreate(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Handled like an upgrade; the default SQLiteOpenHelper downgrade throws, which would stop
		// a file with a higher version from opening.
		dropTables(db);
		onCreate(db);
	}
	
	/**
	 * Covers the same thirteen table classes as onCreate, so the recreate step starts from the
	 * same set that it builds.
	 */
	private void dropTables(SQLiteDatabase db) {
		db.execSQL(Categories.DROP_TABLE);
		db.execSQL(Exercises.DROP_TABLE);
		db.execSQL(Programs.DROP_TABLE);
		db.execSQL(ProgramExercises.DROP_TABLE);
		db.execSQL(RunSounds.DROP_TABLE);
		db.execSQL(SessionRun.DROP_TABLE);
		db.execSQL(SessionStretch.DROP_TABLE);
		db.execSQL(SessionWarmup.DROP_TABLE);
		db.execSQL(Sessions.DROP_TABLE);
		db.execSQL(StretchExercises.DROP_TABLE);
		db.execSQL(WarmupExercises.DROP_TABLE);
		db.execSQL(HistoryItems.DROP_TABLE);
		db.execSQL(Encouragements.DROP_TABLE);
	}

}
