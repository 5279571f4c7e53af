/*
 * Loads the bundled programmes JSON resource on a background thread and writes it through the
 * content provider as a tree. The tree holds programs, their sessions (read from "levels"), and
 * for each session an optional warm-up, run and stretch with their exercise or sound rows.
 * Programs are keyed by their JSON id, while session, warm-up, run and stretch rows are keyed by
 * the id parsed from the URI each insert returns. Each parent therefore has to be inserted before
 * its children. doInBackground walks the programs, parseSessions walks the sessions, and the three
 * part parsers fill the leaf tables.
 */
package com.brirefen.app.commands.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brirefen.app.R;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.database.WorkoutProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramParser extends AsyncTask<Void, Integer, Boolean> {

    private final static String TAG = "ProgramParser";
    private final Context mContext;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }
    public ProgramParser(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Get file as a String
        boolean success = true;
        InputStream is = BrirefenApp.getAppContext().getResources().openRawResource(R.raw.programmes);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            // Reads 1024 chars per call; text read before an IOException is still parsed.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        String json = writer.toString();

        if (!json.isEmpty()) {

            // parsing
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
                Log.d(TAG, "json : " +jsonObject);

                // programs
                JSONArray programs = jsonObject.optJSONArray("programmes");
                // Reused for every program and cleared before each one, so no field carries over
                // from the previous program.
                ContentValues program = new ContentValues();
                String currentProgramId;
                JSONObject jProgram;
                JSONArray sessions;
                if (programs != null) {
                    final int count = programs.length();
                    for (int i = 0; i < count; i++) {
                        jProgram = programs.optJSONObject(i);
                        if (jProgram != null) {
                            program.clear();

                            // The JSON id, not a provider-generated id, links sessions to their
                            // program; a missing id becomes an empty string.
                            currentProgramId = jProgram.optString("id", "");
                            program.put("program_id", currentProgramId);
                            // appid is stored as program_api_id, falling back to 0 when absent or
                            // not convertible to an int.
                            program.put("program_api_id", jProgram.optInt("appid", 0));
                            program.put("name", jProgram.optString("name", ""));

                            mContext.getContentResolver().insert(WorkoutProvider.PROGRAMS_URI, program);

                            // sessions
                            sessions = jProgram.optJSONArray("levels");
                            if (sessions != null) {
                                parseSessions(currentProgramId, sessions);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Inserts one session row per object in sessions, then uses that row's generated id for its
     * warm-up, run and stretch parts. Each part is optional, and they are parsed in that order.
     */
    private void parseSessions(String currentProgramId, JSONArray sessions) {
        final int count = sessions.length();
        ContentValues session = new ContentValues();
        JSONObject jSession;
        JSONObject jSpecificObject;

        int currentSessionId;
        for (int i = 0; i < count; i++) {
            jSession = sessions.optJSONObject(i);
            if (jSession != null) {
                // The shared ContentValues is cleared so the next session starts with only the
                // three fields below.
                session.clear();

                session.put("fk_program_id", currentProgramId);
                session.put("level", jSession.optInt("level", 0));
                session.put("rest", jSession.optString("rest", ""));
                ContentResolver cr = mContext.getContentResolver();
                // The returned URI must end in the numeric row id; otherwise parseInt throws
                // NumberFormatException, which the JSONException handler in doInBackground does
                // not catch.
                currentSessionId = Integer.parseInt(cr.insert(WorkoutProvider.SESSIONS_URI, session).getLastPathSegment());

                // warm-up
                jSpecificObject = jSession.optJSONObject("warmup");
                if (jSpecificObject != null) {
                    parseWarmup(currentSessionId, jSpecificObject);
                }

                // run
                jSpecificObject = jSession.optJSONObject("run");
                if (jSpecificObject != null) {
                    parseRun(currentSessionId, jSpecificObject);
                }

                // stretch
                jSpecificObject = jSession.optJSONObject("stretch");
                if (jSpecificObject != null) {
                    parseStretch(currentSessionId, jSpecificObject);
                }
            }
        }
    }

    /**
     * Inserts the stretch row with its duration and text, then one row per object in "exercises".
     * Each of those rows points at the new stretch id and at an exercise by its JSON id.
     */
    private void parseStretch(int fkSessionId, JSONObject stretch) {
        ContentValues sessionStretch = new ContentValues();
        sessionStretch.put("fk_session_id", fkSessionId);
        sessionStretch.put("duration", stretch.optInt("duration", 0));
        sessionStretch.put("text", stretch.optString("text", ""));

        ContentResolver cr = mContext.getContentResolver();
        int fkStretchId = Integer.parseInt(cr.insert(WorkoutProvider.SESSION_STRETCH_URI, sessionStretch).getLastPathSegment());

        JSONArray exercises = stretch.optJSONArray("exercises");
        if (exercises != null) {
            final int count = exercises.length();
            ContentValues elt;
            // The array is sized to the whole JSON array and filled by index, so a non-object
            // entry leaves its slot null; for example entries [object, 5, object] fill slots 0 and
            // 2 only.
            ContentValues[] array = new ContentValues[count];
            JSONObject jE;
            for (int i = 0; i < count; i++) {
                jE = exercises.optJSONObject(i);
                if (jE != null) {
                    elt = new ContentValues();
                    elt.put("fk_stretch_id", fkStretchId);
                    elt.put("fk_exercise_id", jE.optString("id", ""));
                    elt.put("indications", jE.optString("indications", ""));
                    array[i] = elt;
                }
            }
            // All of this stretch's exercise rows are passed in a single bulkInsert.
            cr.bulkInsert(WorkoutProvider.STRETCH_EXERCISES_URI, array);
        }
    }

    /**
     * Inserts the run row with its duration and text, then one sound row per object in "sounds".
     * Each sound row holds a file name and a timecode (0 when missing) tied to the new run id.
     */
    private void parseRun(int currentSessionId, JSONObject jSpecificObject) {
        ContentValues elt;// run & run sounds
        ContentValues sessionsRun = new ContentValues();
        sessionsRun.put("fk_session_id", currentSessionId);
        sessionsRun.put("duration", jSpecificObject.optInt("duration", 0));
        sessionsRun.put("text", jSpecificObject.optString("text", ""));

        // The generated run id comes from the last path segment of the returned URI and is needed
        // before any sound row can be built.
        int runId = Integer.parseInt(mContext.getContentResolver().insert(WorkoutProvider.SESSION_RUN_URI, sessionsRun).getLastPathSegment());

        JSONArray jsonSounds = jSpecificObject.optJSONArray("sounds");
        if (jsonSounds != null) {
            final int countRun = jsonSounds.length();
            ContentValues[] array = new ContentValues[countRun];

            JSONObject jP;
            for (int j = 0; j < countRun; j++) {
                jP = jsonSounds.optJSONObject(j);
                // A ContentValues is created for every entry but stored in the array only when the
                // entry is an object, so other entries leave a null slot.
                elt = new ContentValues();
                if (jP != null) {
                    elt.put("fk_run_id", runId);
                    elt.put("file", jP.optString("file", ""));
                    elt.put("timecode", jP.optInt("timecode", 0));
                    array[j] = elt;
                }
            }

            // All sounds of this run go in one bulkInsert.
            mContext.getContentResolver().bulkInsert(WorkoutProvider.RUN_SOUNDS_URI, array);
        }
    }

    /**
     * Follows the same pattern as parseStretch: a warm-up row holding only text, with no duration,
     * then its exercises keyed by the new warm-up id.
     */
    private void parseWarmup(int fkSessionId, JSONObject warmup) {
        ContentValues elt;
        ContentValues sessionWarmup = new ContentValues();
        sessionWarmup.put("fk_session_id", fkSessionId);
        sessionWarmup.put("text", warmup.optString("text", ""));

        ContentResolver cr = mContext.getContentResolver();
        int fkWarmupId = Integer.parseInt(cr.insert(WorkoutProvider.SESSION_WARMUP_URI, sessionWarmup).getLastPathSegment());

        JSONArray exercises = warmup.optJSONArray("exercises");
        if (exercises != null) {
            final int count = exercises.length();
            ContentValues[] array = new ContentValues[count];
            JSONObject jE;
            for (int i = 0; i < count; i++) {
                jE = exercises.optJSONObject(i);
                if (jE != null) {
                    elt = new ContentValues();
                    elt.put("fk_warmup_id", fkWarmupId);
                    elt.put("fk_exercise_id", jE.optString("id", ""));
                    elt.put("indications", jE.optString("indications", ""));
                    array[i] = elt;
                }
            }
            // The warm-up exercise rows are inserted together once the array is filled.
            cr.bulkInsert(WorkoutProvider.WARMUP_EXERCISES_URI, array);
        }
    }

    @Override
    protected void onPostExecute(Boolean run) {
        super.onPostExecute(run);
        // A cancelled task never calls the listener.
        if (!isCancelled() && mListener != null) {
            mListener.onComplete(run);
        }
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }
}
