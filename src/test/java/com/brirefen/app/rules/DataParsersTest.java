/*
 * Runs each parser the way the splash screen does, then reads the app's SQLite tables back as rows
 * of "|"-joined columns. It compares them, in insertion order, with strings built the same way
 * from the res/raw JSON. A program becomes one programs row. Each of its levels becomes a session
 * with one warmup, one run and one stretch row, plus the exercise and sound rows linked to them.
 * For exercises, only the availability entries marked available become program links. The
 * encouragement test also checks that each bundled path resolves to a raw resource.
 */
package com.brirefen.app.rules;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.brirefen.app.BrirefenApp;
import com.brirefen.app.R;
import com.brirefen.app.commands.data.EncouragementParser;
import com.brirefen.app.commands.data.ExerciseParser;
import com.brirefen.app.commands.data.ProgramParser;
import com.brirefen.app.database.WorkoutHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three parsers of the bundled data (res/raw): the rows they store, compared with the JSON they read. */
@RunWith(RobolectricTestRunner.class)
public class DataParsersTest {

    /**
     * The application context; the JSON, the parsers and the database helper all read through it.
     */
    private final Context mContext = BrirefenApp.getAppContext();

    @Test
    public void programParserStoresProgramsAndEachLevelsSession() throws Exception {
        // run returns the parser's Boolean result, so a parser that reports failure fails the test
        // here.
        assertTrue(run(new ProgramParser(mContext)));
        JSONArray programs = json(R.raw.programmes).getJSONArray("programmes");
        List<String> expectedPrograms = new ArrayList<>();
        List<String> expectedSessions = new ArrayList<>();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            // Expected programs row: text id, API id as an int, and name, in the same order as the
            // SELECT at the end of this test.
            expectedPrograms.add(p.getString("id") + "|" + p.getInt("appid") + "|" + p.getString("name"));
            JSONArray levels = p.getJSONArray("levels");
            for (int j = 0; j < levels.length(); j++) {
                JSONObject l = levels.getJSONObject(j);
                JSONObject w = l.getJSONObject("warmup"), r = l.getJSONObject("run"), s = l.getJSONObject("stretch");
                // Expected session key: program id, level, rest, warmup text, run duration and
                // text, stretch duration and text. Warmup and stretch exercises follow as
                // id=indications, then run sounds as file@timecode.
                StringBuilder sb = new StringBuilder(p.getString("id") + "|" + l.getInt("level") + "|" + l.getString("rest")
                        + "|" + w.getString("text") + "|" + r.getInt("duration") + "|" + r.getString("text")
                        + "|" + s.getInt("duration") + "|" + s.getString("text"));
                // Warmup exercises go before stretch exercises, matching the order in which the
                // stored rows are appended below.
                for (JSONArray a : new JSONArray[]{w.getJSONArray("exercises"), s.getJSONArray("exercises")}) {
                    for (int k = 0; k < a.length(); k++) {
                        sb.append("|").append(a.getJSONObject(k).getString("id")).append("=").append(a.getJSONObject(k).getString("indications"));
                    }
                }
                JSONArray sounds = r.getJSONArray("sounds");
                for (int k = 0; k < sounds.length(); k++) {
                    sb.append("|").append(sounds.getJSONObject(k).getString("file")).append("@").append(sounds.getJSONObject(k).getInt("timecode"));
                }
                expectedSessions.add(sb.toString());
            }
        }
        // ORDER BY _id holds the stored rows in insertion order, so this also checks that programs
        // are stored in JSON order.
        assertEquals(expectedPrograms, rows("SELECT program_id, program_api_id, name FROM programs ORDER BY _id"));

        // each session and what hangs from it, linked by the row ids the provider returned
        List<String> sessions = new ArrayList<>();
        // The inner joins return a session only when its warmup, run and stretch rows all exist. A
        // missing child drops the session and fails the comparison.
        for (String s : rows("SELECT s._id, s.fk_program_id, s.level, s.rest, w._id, w.text, r._id, r.duration, r.text, t._id, t.duration, t.text"
                + " FROM sessions s JOIN session_warmup w ON w.fk_session_id = s._id JOIN session_run r ON r.fk_session_id = s._id"
                + " JOIN session_stretch t ON t.fk_session_id = s._id ORDER BY s._id")) {
            // Columns by index: 0 session id, 1 program, 2 level, 3 rest, 4 warmup id, 5 warmup
            // text, 6 run id, 7 run duration, 8 run text, 9 stretch id, 10 stretch duration, 11
            // stretch text.
            String[] f = s.split("\\|");
            // The row ids (0, 4, 6, 9) are left out of the key, which holds only data that also
            // appears in the JSON.
            StringBuilder sb = new StringBuilder(String.join("|", f[1], f[2], f[3], f[5], f[7], f[8], f[10], f[11]));
            // The warmup row id from column 4 selects only this session's exercises. Columns 9 and
            // 6 do the same for stretch exercises and run sounds below.
            for (String e : rows("SELECT fk_exercise_id || '=' || indications FROM warmup_exercises WHERE fk_warmup_id = ? ORDER BY _id", f[4])) {
                sb.append("|").append(e);
            }
            for (String e : rows("SELECT fk_exercise_id || '=' || indications FROM stretch_exercises WHERE fk_stretch_id = ? ORDER BY _id", f[9])) {
                sb.append("|").append(e);
            }
            for (String e : rows("SELECT file || '@' || timecode FROM run_sounds WHERE fk_run_id = ? ORDER BY _id", f[6])) {
                sb.append("|").append(e);
            }
            sessions.add(sb.toString());
        }
        assertEquals(expectedSessions, sessions);
    }

    @Test
    public void exerciseParserStoresCategoriesExercisesAndAvailableLinksOnly() throws Exception {
        assertTrue(run(new ExerciseParser(mContext)));
        JSONArray categories = json(R.raw.exercises).getJSONArray("categories");
        List<String> expectedCategories = new ArrayList<>(), expectedExercises = new ArrayList<>(), expectedLinks = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            expectedCategories.add(c.getString("id") + "|" + c.getString("title") + "|" + c.getString("label") + "|" + c.getString("image"));
            JSONArray exercises = c.getJSONArray("exercises");
            for (int j = 0; j < exercises.length(); j++) {
                JSONObject e = exercises.getJSONObject(j);
                expectedExercises.add(String.join("|", e.getString("id"), c.getString("id"), e.getString("title"), e.getString("description"),
                        e.getString("video"), e.getString("image"), e.getString("comment"), e.getString("infos")));
                JSONArray availability = e.getJSONArray("availability");
                for (int k = 0; k < availability.length(); k++) {
                    // Entries whose available flag is false must leave no program_exercises row.
                    if (availability.getJSONObject(k).getBoolean("available")) {
                        expectedLinks.add(e.getString("id") + "|" + availability.getJSONObject(k).getString("program_id"));
                    }
                }
            }
        }
        assertEquals(expectedCategories, rows("SELECT category_id, title, label, image FROM categories ORDER BY _id"));
        assertEquals(expectedExercises, rows("SELECT exercise_id, fk_category_id, title, description, video, image, comment, infos FROM exercises ORDER BY _id"));
        assertEquals(expectedLinks, rows("SELECT fk_exercise_id, fk_program_id FROM program_exercises ORDER BY _id"));
    }

    @Test
    public void encouragementParserStoresActiveBundledSounds() throws Exception {
        assertTrue(run(new EncouragementParser(mContext)));
        JSONArray sounds = json(R.raw.encouragements).getJSONArray("sounds");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < sounds.length(); i++) {
            JSONObject s = sounds.getJSONObject(i);
            // Each stored sound must carry type 1 and active 1, with the JSON's title, path and
            // duration in between.
            expected.add("1|" + s.getString("title") + "|" + s.getString("path") + "|" + s.getInt("duration") + "|1");
            // each bundled path names a sound of res/raw, which the previews and the run play
            assertTrue(s.getString("path"), mContext.getResources().getIdentifier(s.getString("path"), "raw", mContext.getPackageName()) != 0);
        }
        assertEquals(expected, rows("SELECT type, title, path, duration, active FROM encouragements ORDER BY _id"));
    }

    /** Runs a parser as the splash screen does and returns its result. */
    private static boolean run(AsyncTask<Void, Integer, Boolean> parser) throws Exception {
        // execute runs the task off the main thread. get waits up to 60 seconds for the result and
        // throws on timeout.
        boolean result = parser.execute().get(60, TimeUnit.SECONDS);
        // Draining the main looper runs onPostExecute and any main-thread work the parser posted
        // before the tables are read.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private JSONObject json(int raw) throws Exception {
        try (InputStream in = mContext.getResources().openRawResource(raw)) {
            // The whole resource is read as UTF-8 and parsed as one JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The rows of a query on the app's database, columns joined by "|". */
    private List<String> rows(String sql, String... args) {
        // Both the database and the cursor are closed on return, even when the query fails.
        try (SQLiteDatabase db = new WorkoutHelper(mContext).getReadableDatabase(); Cursor c = db.rawQuery(sql, args)) {
            return WorkoutProviderTest.rows(c);
        }
    }
}
