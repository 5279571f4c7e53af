/*
 * Loads the bundled exercises JSON resource on a background thread and stores it through the
 * content provider as three kinds of rows. These are categories, exercises linked to their
 * category, and links between exercises and the programs they are available in. doInBackground
 * reads the file, inserts each category one at a time and hands the category's "exercises" array
 * to parseExercises. parseExercises builds the exercise rows and, for each exercise, its
 * availability rows. The boolean result reaches an optional listener in onPostExecute on the main
 * thread.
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseParser extends AsyncTask<Void, Integer, Boolean> {

    private final static String TAG = "ExerciseParser";
    private final Context mContext;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }
    public ExerciseParser(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Get file as a String
        boolean success = true;
        InputStream is = BrirefenApp.getAppContext().getResources().openRawResource(R.raw.exercises);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            // Reads 1024 chars at a time; if an IOException interrupts the loop, whatever was read
            // so far is still parsed.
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
                Log.d(TAG, "json : " + jsonObject);

                // categories
                JSONArray categories = jsonObject.optJSONArray("categories");
                if (categories != null) {

                    final int count = categories.length();
                    // One ContentValues is reused for every category. It is cleared per entry and
                    // read back below for the category id, so parseExercises has to run before the
                    // next clear.
                    ContentValues category = new ContentValues();
                    JSONObject jCategory;

                    ContentResolver cr = mContext.getContentResolver();
                    for (int i = 0; i < count; i++) {
                        jCategory = categories.optJSONObject(i);
                        if (jCategory != null) {
                            category.clear();

                            // The JSON "id" is stored as category_id; a missing id becomes an
                            // empty string, which then also becomes fk_category_id of that
                            // category's exercises.
                            category.put("category_id", jCategory.optString("id", ""));
                            category.put("title", jCategory.optString("title", ""));
                            category.put("label", jCategory.optString("label", ""));
                            category.put("image", jCategory.optString("image", ""));

                            // Each category is inserted on its own, before its exercises are
                            // parsed.
                            cr.insert(WorkoutProvider.CATEGORIES_URI, category);
                            JSONArray exercises = jCategory.optJSONArray("exercises");
                            if (exercises != null) {
                                parseExercises(category.getAsString("category_id"), exercises);
                            }
                        }
                    }

                }

            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, because later lookups use opt
                // methods that return null or defaults, so a parse failure means nothing was
                // inserted.
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Builds one exercise row per object in exercises, all tagged with categoryId, and inserts
     * them in a single bulkInsert after the loop. Availability rows are instead inserted as each
     * exercise is read, so they are written before the exercise rows they refer to.
     */
    private void parseExercises(String categoryId, JSONArray exercises) {
        // exercises
        final int count = exercises.length();
        ArrayList<ContentValues> data = new ArrayList<>();
        ArrayList<ContentValues> availableExercises = new ArrayList<>();
        ContentValues exercise;
        JSONObject jObject;

        for (int i = 0; i < count; i++) {
            jObject = exercises.optJSONObject(i);
            if (jObject != null) {
                exercise = new ContentValues();

                // Kept in a local because the availability rows below reference it as
                // fk_exercise_id.
                String exerciseId = jObject.optString("id", "");
                exercise.put("exercise_id", exerciseId);
                exercise.put("fk_category_id", categoryId);
                exercise.put("title", jObject.optString("title", ""));
                exercise.put("description", jObject.optString("description", ""));
                exercise.put("video", jObject.optString("video", ""));
                exercise.put("image", jObject.optString("image", ""));
                exercise.put("comment", jObject.optString("comment", ""));
                exercise.put("infos", jObject.optString("infos", ""));

                data.add(exercise);

                // availability
                JSONArray availability = jObject.optJSONArray("availability");
                if (availability != null) {
                    // The list is shared across exercises and cleared here, so each bulkInsert
                    // only carries this exercise's entries.
                    availableExercises.clear();

                    boolean available;
                    JSONObject jAvailability;
                    ContentValues value;
                    for (int j = 0; j < availability.length(); j++) {
                        jAvailability = availability.optJSONObject(j);
                        if (jAvailability != null) {
                            // Only entries whose "available" is true make a row; false, a missing
                            // flag or a non-object entry adds nothing. For example
                            // [{"program_id":"a","available":true},{"program_id":"b"}] gives a
                            // single row for program "a".
                            available = jAvailability.optBoolean("available", false);
                            if (available) {
                                value = new ContentValues();
                                value.put("fk_exercise_id", exerciseId);
                                value.put("fk_program_id", jAvailability.optString("program_id", ""));
                                availableExercises.add(value);
                            }
                        }
                    }
                    ContentResolver cr = mContext.getContentResolver();
                    // Runs even when no entry was available, in which case it passes an empty
                    // array.
                    cr.bulkInsert(WorkoutProvider.PROGRAM_EXERCISES_URI, availableExercises.toArray(new ContentValues[0]));
                }
            }
        }
        ContentResolver cr = mContext.getContentResolver();
        // Exercise rows for the whole category go in at once; a category with no object entries
        // passes an empty array.
        cr.bulkInsert(WorkoutProvider.EXERCISES_URI, data.toArray(new ContentValues[0]));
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
