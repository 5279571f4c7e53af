/*
 * Closes a run. It shows distance, minutes and calories from the SessionModel singleton, draws the
 * whole route on a MapView framed to fit, loads a rest text through a CursorLoader and lets the
 * user rate the run's feeling with a round slider. The fragment forwards its lifecycle calls to
 * the MapView, as that view needs. The next button writes the run once to the local history
 * provider and, when online, uploads it through BrirefenApi. Success, or no connection, sets the
 * session part to stretch and changes to the session state; a failed or cancelled upload brings
 * the button back for another try.
 */
package com.brirefen.app.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.LevelListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.uis.RoundSlider;
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.widgets.FontTextView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * RunRatingFragment : validate run
 */

public class RunRatingFragment extends ActionBarFragment implements RoundSlider.OnSliderChangeListener, View.OnClickListener, OnMapReadyCallback, LoaderManager.LoaderCallbacks<Cursor>, Callback<Void> {

    /**
     * tag for debug
     */
    public static final String TAG = RunRatingFragment.class.getSimpleName();

    /**
     * map view
     */
    private MapView mMapView;

    /**
     * stats
     */
    private FontTextView mStats;

    /**
     * smiley
     */
    private ImageView mSmiley;

    /**
     * rest
     */
    private FontTextView mRest;

    /**
     * slider widget
     */
    private RoundSlider mSlider;

    /**
     * congrats textview
     */
    private FontTextView mCongrats;

    /**
     * progress bar
     */
    private ProgressBar mProgress;

    /**
     * add run session call
     */
    private Call<Void> mAddSession;

    /**
     * The run's local history row, once written: a retried upload does not write it again.
     */
    private Uri mHistoryRow;

    /**
     * No action bar mode or title is set for this screen.
     */
    @Override
    void initActionBar() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_run_rating, container, false);
        mMapView = (MapView) view.findViewById(R.id.run_rating_map);
        // The MapView is created with the saved state and then gets onResume, onPause, onDestroy,
        // onSaveInstanceState and onLowMemory forwarded below.
        mMapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStats = (FontTextView) view.findViewById(R.id.run_rating_stats);
        mRest = (FontTextView) view.findViewById(R.id.run_rating_rest);
        mSlider = (RoundSlider) view.findViewById(R.id.run_rating_slider);
        mSlider.setOnChangeListener(this);
        mSmiley = (ImageView) view.findViewById(R.id.run_rating_smiley);
        mCongrats = (FontTextView) view.findViewById(R.id.run_rating_congrats);
        mProgress = (ProgressBar) view.findViewById(R.id.run_rating_progress);
        view.findViewById(R.id.run_rating_next).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //send screen view
        StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_RUN_END, UserModel.getInstance().getUser().getLevel()));
        //resume map
        if (mMapView != null) {
            mMapView.onResume();
        }
        //get session stats
        float dist = (float) (SessionModel.getInstance().getRunDistance() / 1000);
        int min = (int) Math.floor(SessionModel.getInstance().getRunTime() / 60);
        int cal = SessionModel.getInstance().getRunCalories();
        mStats.setText(Html.fromHtml(getString(R.string.run_rating_stats, dist, min, cal)));
        //reset slider
        mSlider.setProgress(0.5f);
        //init map
        mMapView.getMapAsync(this);
        //init congrats text
        mCongrats.setText(SessionModel.getInstance().isDurationGoalAchieved() ? R.string.run_rating_congrats : R.string.run_rating_sorry);
        //reset progress bar
        mProgress.setVisibility(View.GONE);
        //load rest
        getLoaderManager().initLoader(Constants.LOADER_RUN_RATING, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        // Cancelling reaches onFailure with a cancelled call, which restores the next button and
        // skips the error toast.
        if (mAddSession != null) {
            mAddSession.cancel();
            mAddSession = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onChange(float value) {
        // The slider value is scaled to a drawable level, so 0.5 gives 57 and 1.0 gives 115;
        // SessionModel stores the unscaled value.
        int current = (int) (115 * value);
        Log.d(TAG, "on change : " + value + " // " + current);
        SessionModel.getInstance().setRunFeeling(value);
        ((LevelListDrawable) mSmiley.getDrawable()).setLevel(current);
    }

    @Override
    public void onClick(View v) {
        //save course
        ContentValues cv = new ContentValues();
        // The run is written to local history once, before the connection check, so it is kept
        // even when the upload is skipped or fails.
        cv.put("type", HistoryItems.TYPE_SESSION);
        // History keeps the distance truncated to a whole number, so 2499.8 becomes 2499, while
        // the upload below rounds it to 2500.
        cv.put("distance", (int) SessionModel.getInstance().getRunDistance());
        cv.put("duration", SessionModel.getInstance().getRunTime());
        cv.put("calorie", SessionModel.getInstance().getRunCalories());
        // The values are built on every click but inserted only while mHistoryRow is null, so the
        // stored row holds the figures of the first click.
        if (mHistoryRow == null) mHistoryRow = getActivity().getContentResolver().insert(WorkoutProvider.HISTO_URI, cv);
        //check connection
        if (NetworkUtils.isConnected()) {
            //add session
            mAddSession = BrirefenApi
                    .getService()
                    .addSession((int) Math.round(SessionModel.getInstance().getRunDistance()),
                            SessionModel.getInstance().getRunTime(),
                            SessionModel.getInstance().getRunCalories());
            // The button hides and the spinner shows until onResponse or onFailure, so a second
            // tap cannot start another upload meanwhile.
            mAddSession.enqueue(this);
            v.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            // Offline, the run is kept only in local history and the app goes straight to
            // stretching.
            SessionModel.getInstance().setSessionPart(SessionModel.SESSION_PART_STRETCH);
            changeState(Constants.STATE_SESSION);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //get all locations
        List<Location> locations = SessionModel.getInstance().getLocations();
        // With no recorded location nothing is drawn and the camera stays where the map starts.
        if (locations.size() > 0) {
            double latMin = Double.MAX_VALUE;
            double latMax = -Double.MAX_VALUE;
            double lngMin = Double.MAX_VALUE;
            double lngMax = -Double.MAX_VALUE;
            //path
            PolylineOptions path = new PolylineOptions()
                    .geodesic(true)
                    .visible(true)
                    .color(0xFF84BDFF)
                    .width(10f);
            // One pass both builds the line and finds the box around all the points.
            for (Location l : locations) {
                latMin = Math.min(l.getLatitude(), latMin);
                latMax = Math.max(l.getLatitude(), latMax);
                lngMin = Math.min(l.getLongitude(), lngMin);
                lngMax = Math.max(l.getLongitude(), lngMax);
                path.add(new LatLng(l.getLatitude(), l.getLongitude()));
            }
            Log.d(TAG, latMin + " // " + lngMin + " // " + latMax + " // " + lngMax);
            googleMap.addPolyline(path);
            //bounds
            if (latMin != latMax && lngMin != lngMax) {
                int padding = 50;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax)), padding));
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads all columns from the session rest uri, with no selection or sort order.
        return new CursorLoader(getActivity(), WorkoutProvider.SESSION_REST_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the second column of the first row is shown; an empty result leaves the rest text
        // as the layout sets it.
        if (data != null && data.moveToFirst()) {
            mRest.setText(getString(R.string.run_rating_rest, data.getString(1)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (response.isSuccess()) {
            // The view may be gone if the reply lands after the screen has closed, so its widgets
            // are touched only when it exists.
            if (getView() != null) {
                getView().findViewById(R.id.run_rating_next).setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
            SessionModel.getInstance().setSessionPart(SessionModel.SESSION_PART_STRETCH);
            changeState(Constants.STATE_SESSION);
        } else {
            // A non-success status is passed on with a null call, which is treated as not
            // cancelled and so shows the error toast.
            onFailure(null, null);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // The next button comes back so the user can retry; a cancel from onPause also lands here,
        // but shows no error on the screen left.
        if (getView() != null) {
            getView().findViewById(R.id.run_rating_next).setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
        if (call != null && call.isCanceled()) return;
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }
}
