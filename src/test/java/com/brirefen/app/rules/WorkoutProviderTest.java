/*
 * Queries and writes WorkoutProvider through the app's ContentResolver, after the bundled programs
 * and exercises are parsed before each test. Session URIs are answered from the shared UserModel's
 * program and level, which the tests set on mUser before querying. rows() turns results into
 * "|"-joined strings, and column() and titles() are narrower forms of it.
 */
package com.brirefen.app.rules;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.brirefen.app.BrirefenApp;
import com.brirefen.app.commands.data.ExerciseParser;
import com.brirefen.app.commands.data.ProgramParser;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** WorkoutProvider per URI, through the ContentResolver as the app uses it, on the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutProviderTest {

    /** SessionExerciseFragment's projection on the warm-up and stretching joins. */
    private static final String[] SESSION_EXERCISE = {"exercises._id", "title", "indications"};

    private final ContentResolver mResolver = BrirefenApp.getAppContext().getContentResolver();
    /**
     * The shared user the provider reads; setting its program and level here changes what the
     * session URIs return.
     */
    private final User mUser = UserModel.getInstance().getUser();

    @Before
    public void bundledData() throws Exception {
        // Each parser runs as an async task, and get waits up to 60 s so its data is stored before
        // any query.
        new ProgramParser(BrirefenApp.getAppContext()).execute().get(60, TimeUnit.SECONDS);
        new ExerciseParser(BrirefenApp.getAppContext()).execute().get(60, TimeUnit.SECONDS);
    }

    /**
     * Plank has a row for each of its two program links and side plank has one. A URI carrying an
     * exercise id returns that exercise even though the selection names plank.
     */
    @Test
    public void exercisesComeOncePerProgramLinkAndOneByItsExerciseId() {
        // side plank is not available to beginners, so it has no link for them
        assertEquals(List.of("ex-plank|prog_beginner", "ex-plank|prog_advanced", "ex-side-plank|prog_advanced"),
                rows(WorkoutProvider.EXERCISES_URI, new String[]{"exercise_id", "fk_program_id"}, "fk_category_id=?", "cat-core"));
        // the path names the exercise; a selection is not used
        assertEquals(List.of("Side plank"), rows(Uri.withAppendedPath(WorkoutProvider.EXERCISES_URI, "ex-side-plank"),
                new String[]{"title"}, "exercise_id=?", "ex-plank"));
    }

    @Test
    public void sessionPartsFollowTheUsersProgramAndLevel() {
        mUser.profil.programApiId = 2;
        mUser.setLevel(3);
        // Program 2 at level 3 has a run duration of 25.
        assertEquals(List.of("25"), column(WorkoutProvider.SESSION_RUN_URI, "duration"));
        // the rest query has its own projection: _id, rest
        String rest = rows(WorkoutProvider.SESSION_REST_URI, null, null).get(0);
        // The rest text follows the first "|", after the _id column.
        assertEquals("Rest for one day before your next session.", rest.substring(rest.indexOf('|') + 1));
        String warmup = column(WorkoutProvider.SESSION_WARMUP_URI, "_id").get(0);
        // The session's warm-up id selects its exercises, and titles() keeps each title with its
        // indications.
        assertEquals(List.of("High knees|39 seconds", "Butt kicks|39 seconds"), titles(WorkoutProvider.WARMUP_EXERCISES_URI, "fk_warmup_id=?", warmup));
        String stretch = column(WorkoutProvider.SESSION_STRETCH_URI, "_id").get(0);
        assertEquals(List.of("Calf stretch|26 seconds", "Quad stretch|26 seconds", "Hamstring stretch|26 seconds", "Plank|26 seconds"),
                titles(WorkoutProvider.STRETCH_EXERCISES_URI, "fk_stretch_id=?", stretch));

        // no level yet reads as level 1
        mUser.setLevel(0);
        // Level 0 gives the level-1 duration, 20.
        assertEquals(List.of("20"), column(WorkoutProvider.SESSION_RUN_URI, "duration"));

        // no program: no session
        mUser.profil.programApiId = 0;
        // With program 0 the provider returns no cursor at all, not an empty one.
        assertNull(mResolver.query(WorkoutProvider.SESSION_RUN_URI, null, null, null, null));
    }

    @Test
    public void levelHistoryComesHighestFirstWithInsertTimes() {
        // Pairs of type and level; the single type 1 row must not appear in the type 2 list.
        int[][] items = {{2, 3}, {2, 7}, {1, 0}, {2, 5}};
        for (int[] item : items) {
            ContentValues values = new ContentValues();
            values.put("type", item[0]);
            values.put("level", item[1]);
            // This created_at value is replaced by the insert time, as the format check below
            // shows.
            values.put("created_at", "2000-01-01");
            Uri row = mResolver.insert(WorkoutProvider.HISTO_URI, values);
            // Each insert returns the history URI followed by the new row's numeric id.
            assertTrue(row.toString(), row.toString().matches(WorkoutProvider.HISTO_URI + "/\\d+"));
        }
        // The path's type 2 wins over the selection's type 1, and levels come highest first: 7, 5,
        // 3.
        assertEquals(List.of("7", "5", "3"), rows(Uri.withAppendedPath(WorkoutProvider.HISTO_URI, "2"), new String[]{"level"}, "type=?", "1"));
        for (String date : column(WorkoutProvider.HISTO_URI, "created_at")) {
            assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        }
    }

    @Test
    public void aQuerysCursorStaysReadableWhileTheProviderWrites() {
        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("weight", 61);
        ContentValues active = new ContentValues();
        active.put("active", 1);
        // The cursor is opened before the writes and read after them, and it must still count the
        // two programs.
        try (Cursor programs = mResolver.query(WorkoutProvider.PROGRAMS_URI, null, null, null, null)) {
            mResolver.insert(WorkoutProvider.HISTO_URI, values);
            mResolver.bulkInsert(WorkoutProvider.HISTO_URI, new ContentValues[]{values});
            // The writes between opening and reading the cursor cover insert, bulkInsert, update
            // and delete.
            mResolver.update(WorkoutProvider.ENCOURAGEMENTS_URI, active, "_id=?", new String[]{"0"});
            mResolver.delete(WorkoutProvider.HISTO_URI, "type=?", new String[]{"3"});
            assertEquals(2, programs.getCount());
        }
    }

    @Test
    public void unmatchedUriIsIgnored() {
        Uri unknown = Uri.withAppendedPath(WorkoutProvider.CONTENT_URI, "unknown");
        ContentValues values = new ContentValues();
        values.put("title", "x");
        assertNull(mResolver.query(unknown, null, null, null, null));
        // On an unknown URI, update and delete change 0 rows, while query gives null.
        assertEquals(0, mResolver.update(unknown, values, null, null));
        assertEquals(0, mResolver.delete(unknown, null, null));
        try {
            mResolver.insert(unknown, values);
            fail("insert into " + unknown);
        } catch (SQLiteException expected) {
            // an insert that stores nothing is an error
        }
    }

    private List<String> column(Uri uri, String column) {
        return rows(uri, new String[]{column}, null);
    }

    private List<String> titles(Uri uri, String selection, String arg) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(uri, SESSION_EXERCISE, selection, arg)) {
            titles.add(row.substring(row.indexOf('|') + 1));
        }
        return titles;
    }

    /** The rows of a query, columns joined by "|". */
    private List<String> rows(Uri uri, String[] projection, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, projection, selection, args, null)) {
            return rows(c);
        }
    }

    /** The rows of a cursor, columns joined by "|". */
    static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Reads each column with getString; a null value is appended as the text "null".
                sb.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(sb.toString());
        }
        return rows;
    }
}
