/*
 * Downloads the user's workout history in three chained requests, sessions then levels then
 * weights, and stores each batch as rows in the history content provider, each tagged with its
 * type. Each request starts only from the success branch of the previous callback. A failed or
 * non-successful response therefore ends the chain, and no later batch is fetched or stored. After
 * the weight batch is inserted, a local broadcast announces that history is loaded. The calls are
 * enqueued asynchronously, so onHandleIntent returns before any response arrives.
 */
package com.brirefen.app.commands;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.user.HistoryItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserDataService extends IntentService {

    private static final String TAG = "UserDataService";

    /**
     * Set in onHandleIntent and read later in the weight callback to send the completion
     * broadcast.
     */
    private LocalBroadcastManager mBroadcaster;

    public UserDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service has no context before it is created, so the broadcaster is taken here.
        mBroadcaster = LocalBroadcastManager.getInstance(this);

        getHistoSession();
    }

    private void getHistoSession() {
        Call<List<HistoryItem>> call = BrirefenApi.getService().getHistoSession();
        // enqueue runs the call asynchronously, and Retrofit on Android delivers callbacks on the
        // main thread by default. The provider insert below therefore runs there.
        call.enqueue(new Callback<List<HistoryItem>>() {
            @Override
            public void onResponse(Call<List<HistoryItem>> call, Response<List<HistoryItem>> response) {
                Log.d(TAG, response.isSuccess() + " // " + response.code() + " // " + response.body() + " // " + response.errorBody());

                // isSuccess is true for HTTP codes 200 to 299. Any other code, such as 401, skips
                // this branch, so nothing is stored and no further request is made.
                if (response.isSuccess()) {

                    // Session rows carry distance, duration and calorie. Each item's date is
                    // stored in created_at as text in the shared API date pattern.
                    ArrayList<ContentValues> contents = new ArrayList<>();
                    for (HistoryItem item : response.body()) {
                        ContentValues values = new ContentValues();
                        values.put("type", HistoryItems.TYPE_SESSION);
                        values.put("distance", item.distance);
                        values.put("duration", item.duration);
                        values.put("calorie", item.calorie);
                        // SimpleDateFormat is not thread-safe, so every use locks on the shared
                        // instance, the same lock the JSON date parser takes.
                        synchronized (BrirefenApi.DATE_FORMAT) {
                            values.put("created_at", BrirefenApi.DATE_FORMAT.format(item.date));
                        }

                        contents.add(values);
                    }

                    // The whole batch goes to the provider in one bulkInsert. An empty response
                    // list inserts nothing but still lets the chain continue.
                    getApplicationContext().getContentResolver().bulkInsert(
                            WorkoutProvider.HISTO_URI,
                            contents.toArray(new ContentValues[0]));

                    // Level history is requested only after the session rows are stored.
                    getHistoLevel();
                }
            }

            @Override
            public void onFailure(Call<List<HistoryItem>> call, Throwable t) {
                // onFailure covers network and conversion errors, and the chain stops here after
                // logging.
                Log.e(TAG, "load histo session fail" + t);
            }
        });
    }

    private void getHistoLevel() {
        Call<List<HistoryItem>> call = BrirefenApi.getService().getHistoLevel();
        call.enqueue(new Callback<List<HistoryItem>>() {
            @Override
            public void onResponse(Call<List<HistoryItem>> call, Response<List<HistoryItem>> response) {
                Log.d(TAG, response.isSuccess() + " // " + response.code() + " // " + response.body() + " // " + response.errorBody());

                if (response.isSuccess()) {

                    ArrayList<ContentValues> contents = new ArrayList<>();
                    for (HistoryItem item : response.body()) {
                        ContentValues values = new ContentValues();
                        // Level rows store only the level column besides type and created_at.
                        values.put("type", HistoryItems.TYPE_LEVEL);
                        values.put("level", item.level);
                        synchronized (BrirefenApi.DATE_FORMAT) {
                            values.put("created_at", BrirefenApi.DATE_FORMAT.format(item.date));
                        }

                        contents.add(values);
                    }

                    getApplicationContext().getContentResolver().bulkInsert(
                            WorkoutProvider.HISTO_URI,
                            contents.toArray(new ContentValues[0]));

                    // Weight history is the last batch in the chain.
                    getHistoWeight();
                }
            }

            @Override
            public void onFailure(Call<List<HistoryItem>> call, Throwable t) {
                Log.e(TAG, "load histo level fail" + t);
            }
        });
    }

    private void getHistoWeight() {
        Call<List<HistoryItem>> call = BrirefenApi.getService().getHistoWeight();
        call.enqueue(new Callback<List<HistoryItem>>() {
            @Override
            public void onResponse(Call<List<HistoryItem>> call, Response<List<HistoryItem>> response) {
                Log.d(TAG, response.isSuccess() + " // " + response.code() + " // " + response.body() + " // " + response.errorBody());

                if (response.isSuccess()) {

                    ArrayList<ContentValues> contents = new ArrayList<>();
                    for (HistoryItem item : response.body()) {
                        ContentValues values = new ContentValues();
                        values.put("type", HistoryItems.TYPE_WEIGHT);
                        values.put("weight", item.weight);
                        synchronized (BrirefenApi.DATE_FORMAT) {
                            values.put("created_at", BrirefenApi.DATE_FORMAT.format(item.date));
                        }

                        contents.add(values);
                    }

                    getApplicationContext().getContentResolver().bulkInsert(
                            WorkoutProvider.HISTO_URI,
                            contents.toArray(new ContentValues[0]));

                    // This broadcast fires only when all three batches succeeded. Receivers
                    // registered with LocalBroadcastManager for this action receive it.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Constants.ACTION_HISTORY_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    mBroadcaster.sendBroadcast(broadcastIntent);
                }
            }

            @Override
            public void onFailure(Call<List<HistoryItem>> call, Throwable t) {
                Log.e(TAG, "load histo level fail" + t);
            }
        });
    }
}
