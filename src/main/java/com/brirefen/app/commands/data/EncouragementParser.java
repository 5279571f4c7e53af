/*
 * Loads the bundled encouragements JSON resource on a background thread and turns each object in
 * its "sounds" array into a row. All rows go into the encouragements table in one bulk insert
 * through the content provider. A success flag is then handed to an optional listener on the main
 * thread. doInBackground does all the reading and writing, and onPostExecute only forwards its
 * result, so the listener must be set before the task finishes to be told.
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
import com.brirefen.app.database.tables.Encouragements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncouragementParser extends AsyncTask<Void, Integer, Boolean> {

    private final static String TAG = "EncouragementParser";
    private final Context mContext;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }
    public EncouragementParser(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Get file as a String
        boolean success = true;
        // The resource is opened through the application context, while the rows are written
        // through the context given to the constructor.
        InputStream is = BrirefenApp.getAppContext().getResources().openRawResource(R.raw.encouragements);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            // Copies up to 1024 chars per read until read returns -1; if an IOException stops it
            // midway, the part already read is still parsed below.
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

        // An empty file skips parsing and insertion, so the task reports true with nothing
        // inserted.
        if (!json.isEmpty()) {

            // parsing
            JSONObject jsonObject;
            try {
                // Only this constructor can throw JSONException, since every later lookup uses opt
                // methods that return null or a default.
                jsonObject = new JSONObject(json);
                Log.d(TAG, "json : " +jsonObject);

                List<ContentValues> contents = new ArrayList<>();

                JSONArray encouragements = jsonObject.optJSONArray("sounds");
                if (encouragements != null) {
                    final int count = encouragements.length();
                    ContentValues content;
                    JSONObject encouragement;
                    for (int i = 0; i < count; i++) {
                        // Non-object entries give null here and are skipped, so there can be fewer
                        // rows than array entries; for example three entries where one is a plain
                        // string yield two rows.
                        encouragement = encouragements.optJSONObject(i);
                        if (encouragement != null) {
                            content = new ContentValues();

                            // Content type : type, title, path, duration, active
                            content.put("type", Encouragements.TYPE_STARS);
                            content.put("title", encouragement.optString("title", ""));
                            content.put("path", encouragement.optString("path", ""));
                            // Missing fields fall back to an empty title or path and a duration of
                            // 0.
                            content.put("duration", encouragement.optInt("duration", 0));
                            content.put("active", 1);

                            contents.add(content);
                        }
                    }
                    // The rows are inserted together after the loop; a "sounds" array with no
                    // object entries passes an empty array.
                    ContentValues[] contentsCV = new ContentValues[contents.size()];
                    contents.toArray(contentsCV);
                    ContentResolver cr = mContext.getContentResolver();
                    cr.bulkInsert(WorkoutProvider.ENCOURAGEMENTS_URI, contentsCV);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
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
