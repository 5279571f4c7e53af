/*
 * Exposes the workout database through content URIs. A static UriMatcher maps each path to an
 * integer code, and query, insert, bulkInsert, delete and update switch on that code to choose a
 * table, a join or a fixed filter. The session reads take their filter not from the caller but
 * from the current user in UserModel, using program id and level to find the session row. Writes
 * go through the shared WorkoutHelper, and each write method that returns without an exception
 * calls notifyChange on the given URI. onCreate must run first, since it creates the helper the
 * other methods use.
 */
package com.brirefen.app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.brirefen.app.models.UserModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkoutProvider extends ContentProvider {
	private static final String AUTHORITY = "com.brirefen.app.workoutprovider";
	
	/**
	 * Codes returned by sUriMatcher; they only need to differ from each other and from the root
	 * code 0 passed to the matcher.
	 */
	private static final int CATEGORIES = 10;
	private static final int EXERCISES = 20;
	private static final int EXERCISE_ID = 21;
	private static final int PROGRAM_EXERCISES = 30;
	private static final int PROGRAMS = 40;
	private static final int RUN_SOUNDS = 50;
	private static final int SESSION_RUN = 60;
	private static final int SESSIONS = 70;
	private static final int SESSION_REST = 100;
	private static final int SESSION_STRETCH = 80;
	private static final int SESSION_WARMUP = 90;
	private static final int STRETCH_EXERCISES = 110;
	private static final int WARMUP_EXERCISES = 120;
	private static final int HISTO = 130;
	private static final int HISTO_LEVEL = 140;
	private static final int ENCOURAGEMENTS = 150;

	/**
	 * Base URI; each table URI below appends a path that must equal a pattern registered in the
	 * static block for its code to match.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
	private static final String SCHEME = "content";
	
	public static final Uri CATEGORIES_URI = Uri.withAppendedPath(CONTENT_URI, "categories");
	public static final Uri EXERCISES_URI = Uri.withAppendedPath(CONTENT_URI,"exercises");
	public static final Uri PROGRAM_EXERCISES_URI = Uri.withAppendedPath(CONTENT_URI,"program_exercises");
	public static final Uri PROGRAMS_URI = Uri.withAppendedPath(CONTENT_URI, "programs");
	public static final Uri RUN_SOUNDS_URI = Uri.withAppendedPath(CONTENT_URI,"run_sounds");
	public static final Uri SESSION_RUN_URI = Uri.withAppendedPath(CONTENT_URI,"session_run");
	public static final Uri SESSIONS_URI = Uri.withAppendedPath(CONTENT_URI,"sessions");
	public static final Uri SESSION_STRETCH_URI = Uri.withAppendedPath(CONTENT_URI,"session_stretch");
	public static final Uri SESSION_WARMUP_URI = Uri.withAppendedPath(CONTENT_URI,"session_warmup");
	/**
	 * Nested under sessions but matched as its own literal path with code SESSION_REST, not as a
	 * sessions row.
	 */
	public static final Uri SESSION_REST_URI = Uri.withAppendedPath(CONTENT_URI,"sessions/rest");
	public static final Uri STRETCH_EXERCISES_URI = Uri.withAppendedPath(CONTENT_URI,"stretch_exercises");
	public static final Uri WARMUP_EXERCISES_URI = Uri.withAppendedPath(CONTENT_URI,"warmup_exercises");
	public static final Uri HISTO_URI = Uri.withAppendedPath(CONTENT_URI,"history_items");
	public static final Uri ENCOURAGEMENTS_URI = Uri.withAppendedPath(CONTENT_URI,"encouragements");
	
	private static final UriMatcher sUriMatcher;
	private static final String TAG = WorkoutProvider.class.getSimpleName();
	
	private WorkoutHelper mHelper;
	
	static{
		// The constructor argument is the code returned for the bare authority URI; any path not
		// added below matches -1, which no switch handles.
		sUriMatcher = new UriMatcher(0);
		sUriMatcher.addURI(AUTHORITY, "categories", CATEGORIES);
		sUriMatcher.addURI(AUTHORITY, "exercises", EXERCISES);
		// The * wildcard accepts any single segment, and query uses that segment as the
		// exercise_id.
		sUriMatcher.addURI(AUTHORITY, "exercises/*", EXERCISE_ID);
		sUriMatcher.addURI(AUTHORITY, "program_exercises", PROGRAM_EXERCISES);
		sUriMatcher.addURI(AUTHORITY, "programs", PROGRAMS);
		sUriMatcher.addURI(AUTHORITY, "run_sounds", RUN_SOUNDS);
		sUriMatcher.addURI(AUTHORITY, "session_run", SESSION_RUN);
		sUriMatcher.addURI(AUTHORITY, "sessions", SESSIONS);
		sUriMatcher.addURI(AUTHORITY, "sessions/rest", SESSION_REST);
		sUriMatcher.addURI(AUTHORITY, "session_stretch", SESSION_STRETCH);
		sUriMatcher.addURI(AUTHORITY, "session_warmup", SESSION_WARMUP);
		sUriMatcher.addURI(AUTHORITY, "stretch_exercises", STRETCH_EXERCISES);
		sUriMatcher.addURI(AUTHORITY, "warmup_exercises", WARMUP_EXERCISES);
		sUriMatcher.addURI(AUTHORITY, "history_items", HISTO);
		// A literal segment 2, not a wildcard, so other values after history_items do not match.
		sUriMatcher.addURI(AUTHORITY, "history_items/2", HISTO_LEVEL);
		sUriMatcher.addURI(AUTHORITY, "encouragements", ENCOURAGEMENTS);
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened on the first call to getReadableDatabase
		// or getWritableDatabase.
		mHelper = new WorkoutHelper(getContext());
		return true;
	}
	
	public void close() {
		// Closes the helper's open database; a later getReadableDatabase or getWritableDatabase
		// call opens it again.
		if(mHelper != null)
			mHelper.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Stays null for unmatched URIs and for session lookups that find no session, so callers
		// receive null in those cases.
		Cursor cursor = null;
		Log.d(TAG, "uri : "+uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		switch (sUriMatcher.match(uri)) {
		case EXERCISES:
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			// Inner join: an exercise appears once for each program_exercises row that references
			// it. The caller's columns and selection apply to the joined row, and sortOrder is not
			// passed.
			qb.setTables("exercises JOIN program_exercises ON (exercise_id=fk_exercise_id)");
			
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, null);
			break;
		case EXERCISE_ID:
			// Filters only by the id from the URI; the caller's selection, arguments and sort
			// order are not used.
			cursor = db.query("exercises", projection, 
					"exercise_id=?", 
					new String[]{uri.getLastPathSegment()}, 
					null, 
					null, 
					null);
			break;
		case CATEGORIES:
			// Categories and programs are the only cases that pass the caller's sortOrder through.
			cursor = db.query("categories", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PROGRAMS:
			cursor = db.query("programs", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case RUN_SOUNDS:
			cursor = db.query("run_sounds", projection, selection, selectionArgs, null, null, null);
			break;
		case SESSION_RUN:
			// getSessionId returns 0 when the user has no session for their program and level, and
			// the query is then skipped.
			int sessionId1 = getSessionId(db);
			if(sessionId1 != 0){
				Log.d(TAG, "session id : "+sessionId1);
				cursor = db.query("session_run", projection, "fk_session_id=?", 
						new String[]{Integer.toString(sessionId1)}, null, null, null);
			}
			break;
		case SESSION_REST:
			// Fixed projection of _id and rest for the current user's program and level; for
			// program id p at level 3 the arguments are p and 3.
			cursor = db.query("sessions", 
					new String[]{"_id", "rest"}, 
					"fk_program_id=? AND level=?", 
					new String[]{UserModel.getInstance().getUser().getProgramId(), 
								 Integer.toString(UserModel.getInstance().getUser().getLevel())}, 
					null, null, null);
			break;
		case SESSION_STRETCH:
			int sessionId2 = getSessionId(db);
			if(sessionId2 != 0){
				Log.d(TAG, "session id : "+sessionId2);
				cursor = db.query("session_stretch", projection, "fk_session_id=?", 
						new String[]{Integer.toString(sessionId2)}, null, null, null);
			}
			break;	
		case SESSION_WARMUP:
			int sessionId = getSessionId(db);
			if(sessionId != 0){
				Log.d(TAG, "session id : "+sessionId);
				cursor = db.query("session_warmup", projection, "fk_session_id=?", 
						new String[]{Integer.toString(sessionId)}, null, null, null);
			}
			break;
		case STRETCH_EXERCISES:
			qb = new SQLiteQueryBuilder();
			
			qb.setTables("stretch_exercises JOIN exercises ON (fk_exercise_id=exercise_id)");
			
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, null);
			break;
		case WARMUP_EXERCISES:

			qb = new SQLiteQueryBuilder();
			
			qb.setTables("warmup_exercises JOIN exercises ON (fk_exercise_id=exercise_id)");
			
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, null);
			break;
		case HISTO:
			cursor = db.query("history_items", 
					projection, 
					selection, 
					selectionArgs, 
					null, 
					null,
					null);
			break;
		case HISTO_LEVEL:
			// Fixed filter type=2 with rows ordered from highest to lowest level; the caller's
			// selection and sortOrder are not used.
			cursor = db.query("history_items", 
					projection, 
					"type=2", 
					null, 
					null, 
					null, 
					"level DESC");
			break;
		case ENCOURAGEMENTS:
			cursor = db.query("encouragements", 
					projection, 
					selection, 
					selectionArgs, 
					null, 
					null,
					null);
			break;
		}
		
		// Registers the cursor on the request URI so a later notifyChange on that URI from a write
		// method reaches its observers.
		if(cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	/**
	 * Returns the _id of the first sessions row matching the UserModel user's program id and
	 * level, or 0 if none does. For example, program p at level 2 picks the first row with
	 * fk_program_id p and level 2. The cursor is closed before returning.
	 */
	private int getSessionId(SQLiteDatabase db) {
		Cursor c = db.query("sessions", new String[]{"_id"}, 
						"fk_program_id=? AND level=?", 
						new String[]{UserModel.getInstance().getUser().getProgramId(), 
									 Integer.toString(UserModel.getInstance().getUser().getLevel())}, 
						null, null, null);
		
		int sessionId = 0;
		if(c.moveToFirst()){
			sessionId = c.getInt(0);
		}
		c.close();
		
		return sessionId;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Stays -1 for URIs without an insert case, so those end in the exception below just as a
		// failed insert does.
		long entryId = -1;
		
		switch (sUriMatcher.match(uri)) {
		case CATEGORIES:
			// CONFLICT_REPLACE removes a row that clashes on a unique or primary key and then
			// inserts, so categories and programs are overwritten; plain insert returns -1 on a
			// conflict.
			entryId = db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case PROGRAMS:
			entryId = db.insertWithOnConflict("programs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case SESSION_RUN:
			entryId = db.insert("session_run", null, values);
			break;
		case SESSIONS:
			entryId = db.insert("sessions", null, values);
			break;
		case SESSION_STRETCH:
			entryId = db.insert("session_stretch", null, values);
			break;
		case SESSION_WARMUP:
			entryId = db.insert("session_warmup", null, values);
			break;
		case HISTO:
			// SimpleDateFormat uses the device's default time zone, and the Z is a literal suffix;
			// the put replaces any created_at already in values.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			values.put("created_at", sdf.format(new Date()));
			
			entryId = db.insert("history_items", null, values);
			break;
		case ENCOURAGEMENTS:
			entryId = db.insert("encouragements", null, values);
			break;
		}
		
		// On success returns the request URI with the new row id appended; row id 5 from
		// categories gives the categories URI plus /5.
		if(entryId != -1){
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, Long.toString(entryId));
		}else{
			throw new SQLiteException("Insert error:" + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// All inserts share one transaction, so they are committed together at endTransaction
		// instead of one by one.
		db.beginTransaction();
			
		switch (sUriMatcher.match(uri)) {
		case EXERCISES:
			for(int i = 0; i < values.length; i++){
				// Exercises replace rows that clash on a key; the other tables use plain insert,
				// and a row whose insert returns -1 is skipped while the others still commit.
				db.insertWithOnConflict("exercises", null, values[i], SQLiteDatabase.CONFLICT_REPLACE);
			}
			break;
		case PROGRAM_EXERCISES:
			for(int i = 0; i < values.length; i++){
				db.insert("program_exercises", null, values[i]);
			}
			break;
		case RUN_SOUNDS:
			for(int i = 0; i < values.length; i++){
				db.insert("run_sounds", null, values[i]);
			}
			break;
		case STRETCH_EXERCISES:
			for(int i = 0; i < values.length; i++){
				db.insert("stretch_exercises", null, values[i]);
			}
			break;
		case WARMUP_EXERCISES:
			for(int i = 0; i < values.length; i++){
				db.insert("warmup_exercises", null, values[i]);
			}
			break;
		case HISTO:
			for(int i = 0; i < values.length; i++){
				db.insert("history_items", null, values[i]);
			}
			break;
		case ENCOURAGEMENTS:
			for(int i = 0; i < values.length; i++){
				db.insert("encouragements", null, values[i]);
			}
			break;
		}
		
		// Marks the transaction for commit whatever the individual insert results were; an
		// unmatched URI commits an empty transaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		// Reports the number of values passed in, not the number of rows actually written.
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Stays 0 for URIs other than history items and encouragements, which delete nothing.
		int result = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		switch (sUriMatcher.match(uri)) {
		case HISTO:
			result = db.delete("history_items", selection, selectionArgs);
			Log.d(TAG, "result : "+result);
			break;
		case ENCOURAGEMENTS:
			result = db.delete("encouragements", selection, selectionArgs);
			break;
		}
		
		// Notifies even when nothing was deleted or the URI matched no case.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result = 0;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		// Only encouragements has an update case; any other URI returns 0 rows changed but still
		// notifies below.
		switch (sUriMatcher.match(uri)) {
		case ENCOURAGEMENTS:
			result = db.update("encouragements", values, selection, selectionArgs);
			break;
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

}
