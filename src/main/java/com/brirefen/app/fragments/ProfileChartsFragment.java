package com.brirefen.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.uis.ChartView;
import com.brirefen.app.widgets.FontButton;

import java.util.ArrayList;

/**
 * Third profile page: four stacked charts (weight, calories, distance, level) built from the
 * history provider, one shown at a time. The add button calls into the parent, so this fragment
 * must be a child of ProfileFragment.
 */
public class ProfileChartsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ProfileCharts";

    /**
     * onLoadFinished reads columns by index (1 type, 2 distance, 3 calorie, 4 level, 5 weight).
     * Reordering this array breaks those reads.
     */
    private static final String[] PROJECTION = {
            "_id",
            "type",
            "distance",
            "calorie",
            "level",
            "weight"
    };

    private ChartView mWeightChart;
    private ChartView mCaloriesChart;
    private ChartView mDistanceChart;
    private ChartView mLevelChart;
    private FrameLayout mChartContainer;
    private ImageButton mAddButton;

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_charts, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChartContainer = (FrameLayout) view.findViewById(R.id.profile_charts_container);
        mWeightChart = new ChartView(getActivity());
        // Only the weight chart is interactive, and displayChart shows the add button only for
        // interactive charts.
        mWeightChart.setInteractive(true);
        mChartContainer.addView(mWeightChart);
        mCaloriesChart = new ChartView(getActivity());
        mChartContainer.addView(mCaloriesChart);
        mDistanceChart = new ChartView(getActivity());

        mChartContainer.addView(mDistanceChart);
        mLevelChart = new ChartView(getActivity());
        mChartContainer.addView(mLevelChart);

        view.findViewById(R.id.profile_charts_weight_button).setOnClickListener(this);
        view.findViewById(R.id.profile_charts_calories_button).setOnClickListener(this);
        view.findViewById(R.id.profile_charts_distance_button).setOnClickListener(this);
        view.findViewById(R.id.profile_charts_level_button).setOnClickListener(this);
        mAddButton = (ImageButton) view.findViewById(R.id.profile_charts_add);
        mAddButton.setOnClickListener(this);
        // Hidden until a chart is displayed. displayChart then sets it for each chart.
        mAddButton.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_PROFILE_CHARTS);
        // Passing the same id on each resume keeps the existing loader and redelivers its last
        // result instead of creating a new loader.
        getLoaderManager().initLoader(Constants.LOADER_PROFILE_CHARTS,null,this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_charts_weight_button:
                displayChart(mWeightChart,true);
                selectButton(v.getId());
                break;
            case R.id.profile_charts_calories_button:
                displayChart(mCaloriesChart,true);
                selectButton(v.getId());
                break;
            case R.id.profile_charts_distance_button:
                displayChart(mDistanceChart,true);
                selectButton(v.getId());
                break;
            case R.id.profile_charts_level_button:
                displayChart(mLevelChart,true);
                selectButton(v.getId());
                break;
            // Throws ClassCastException unless the parent fragment is a ProfileFragment.
            case R.id.profile_charts_add:
                ((ProfileFragment)getParentFragment()).showAddView();
                break;
        }
    }

    /**
     * Marks the button with the given id as selected and every other one as not selected. Every
     * child of the button container must be a FontButton. Does nothing while the fragment has no
     * view.
     */
    private void selectButton(int id) {
        if (getView() != null) {
            LinearLayout container = (LinearLayout) getView().findViewById(R.id.profile_charts_button_container);
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                FontButton button = (FontButton) container.getChildAt(i);
                button.setSelected(button.getId() == id);
            }
        }
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     * <p/>
     * <p>This will always be called from the process's main thread.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection or sort order is given, so every history row is read in the provider's
        // default order, and the cumulative charts follow that order.
        return new CursorLoader(getActivity(),WorkoutProvider.HISTO_URI,PROJECTION,null,null,null);
    }

    /**
     * Called when a previously created loader has finished its load.
     * <p/>
     * <p>This function is guaranteed to be called prior to the release of
     * the last data that was supplied for this Loader.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<Float> levelChartValues = new ArrayList<>();
        ArrayList<Float> distanceChartValues = new ArrayList<>();
        ArrayList<Float> caloriesChartValues = new ArrayList<>();
        ArrayList<Float> weightChartValues = new ArrayList<>();
        float distance = 0;
        float calories = 0;

        // The level chart always starts from 1, so it has a point even when there are no level
        // rows.
        levelChartValues.add(1f);
        if (data != null && data.moveToFirst()) {
            while (!data.isAfterLast()) {
                int type = data.getInt(1);
                // type 2: level, 1: run, 3: weight
                if (type == HistoryItems.TYPE_LEVEL) {
                    levelChartValues.add((float) data.getInt(4));
                } else if (type == HistoryItems.TYPE_SESSION) {
                    // Distance and calories are running totals: rows with distance 3000 then 2000
                    // plot 3.0 then 5.0.
                    distance += data.getInt(2) * 0.001f;
                    calories += data.getInt(3);
                    distanceChartValues.add(distance);
                    caloriesChartValues.add(calories);
                } else if (type == HistoryItems.TYPE_WEIGHT) {
                    weightChartValues.add(data.getFloat(5));
                }
                data.moveToNext();
            }
        }
        // A chart needs two points, so a single value is repeated to draw a flat line. Distance
        // and calories stay empty when there are no run rows.
        if (levelChartValues.size() == 1) {
            levelChartValues.add(levelChartValues.get(0));
        }
        if (distanceChartValues.size() == 1) {
            distanceChartValues.add(distanceChartValues.get(0));
        }
        if (caloriesChartValues.size() == 1) {
            caloriesChartValues.add(caloriesChartValues.get(0));
        }
        // With fewer than two weights, the user's weight is appended, then the first value again.
        // No entries gives [w, w]; one entry of 70 with a user weight of 72 gives [70, 72, 70].
        if (weightChartValues.size() < 2) {
            weightChartValues.add((float) UserModel.getInstance().getUser().weight);
            weightChartValues.add(weightChartValues.get(0));
        }
        mLevelChart.setValues(levelChartValues);
        mDistanceChart.setValues(distanceChartValues);
        mCaloriesChart.setValues(caloriesChartValues);
        mWeightChart.setValues(weightChartValues);

        // Every load, including redeliveries on resume, resets the screen to the level chart.
        displayChart(mLevelChart,false);
        selectButton(R.id.profile_charts_level_button);

    }

    private void displayChart(ChartView chart, boolean animated) {
        // Brings the chart to the top of the frame: it is removed, then re-added at the end (count
        // is taken after removal). The others are dimmed to 0.05 alpha, not hidden. A duration of
        // 0 applies the change at once.
        mChartContainer.removeView(chart);
        mAddButton.setVisibility(chart.isInteractive() ? View.VISIBLE : View.GONE);

        int count = mChartContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            mChartContainer.getChildAt(i).animate().alpha(0.05f).setDuration(animated ? 500 : 0).start();
        }
        chart.setAlpha(0);
        mChartContainer.addView(chart,count,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        chart.animate().alpha(1).setDuration(animated ? 500 : 0).start();
    }

    /**
     * Called when a previously created loader is being reset, and thus
     * making its data unavailable.  The application should at this point
     * remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The charts hold lists built from the cursor, not the cursor itself, so there is nothing
        // to release.
        Log.d(TAG,"loader reset : " + loader);
    }

    /**
     * Appends one point to the weight chart without reloading from the provider.
     */
    public void updateWeight(float weight) {
        mWeightChart.addValue(weight);
    }
}
