/*
 * Shows the exercises of one category that belong to the current user's program, and opens an
 * exercise when one is tapped. newInstance supplies arguments with the category id, a header image
 * and a title. onResume reads these into mCategoryId and the header views before starting the
 * loader, so onCreateLoader sees the category id already set. The CursorLoader queries the
 * exercises provider filtered by category and program. The loaded cursor is swapped into
 * ExerciseDetailAdapter, which shows the title column and returns the exercise_id column when a
 * row is clicked.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.widgets.FontTextView;

/**
 * Exercise details list.
 * Queries the exercises of the selected category for the user's current program.
 */
public class ExerciseDetailFragment extends ActionBarFragment
    implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ExerciseDetailFragment";

    /**
     * Column order matters: the adapter reads index 1 (exercise_id) as the click payload and index
     * 2 (title) as the row text, so reordering or inserting columns here breaks both.
     */
    public static final String[] PROJECTION = {"exercises._id",
        "exercise_id",
	"title"};
    
    private ListView mList;
    private ExerciseDetailAdapter mAdapter;
    private ImageView mImage;
    private FontTextView mLabel;
    private String mCategoryId;
    
    @Override
    void initActionBar() {
	setMode(ACTIONBAR_MODE.BACK);
	setTitle(R.string.exercise_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_exercise_detail, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	mImage = (ImageView) view.findViewById(R.id.exercise_detail_image);
	mLabel = (FontTextView) view.findViewById(R.id.exercise_detail_label);
	mList = (ListView) view.findViewById(R.id.exercise_detail_list);
	mList.setOnItemClickListener(this);
	mAdapter = new ExerciseDetailAdapter(getActivity());
	mList.setAdapter(mAdapter);
    }
    
    @Override
    public void onResume() {
	super.onResume();
	// Read here rather than in onViewCreated so the value is set before initLoader below triggers
	// onCreateLoader; a missing argument becomes an empty string, which is passed to the query
	// instead of null.
	mCategoryId = getArguments().getString(Constants.EXTRA_EXERCISE_ID, "");
	StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_EXERCISE_CATEGORY, mCategoryId));
	int imageId = getArguments().getInt(Constants.EXTRA_EXERCISE_IMAGE, 0);
	// A zero or absent image id leaves the layout's default image in place.
	if (imageId > 0)
	    mImage.setImageResource(imageId);
	mLabel.setText(getArguments().getString(Constants.EXTRA_EXERCISE_TITLE, ""));
	// initLoader reuses an existing loader with this id on later resumes, so the selection
	// arguments are fixed when the loader is first created.
	getLoaderManager().initLoader(Constants.LOADER_EXERCISE_DETAIL, null, this);
    }
    
    /*
     * Release the adapter's cursor
     */
    @Override
    public void onDestroy() {
	super.onDestroy();
	// changeCursor closes the previous cursor, whereas the loader callbacks below use swapCursor,
	// which leaves closing to the loader.
	mAdapter.changeCursor(null);
    }
    
    /**
     * Each time the user clicks an exercise detail.
     * Takes the exercise_id into parameter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	Bundle args = new Bundle();
	// getItem is overridden to return the exercise_id string rather than a row, so the next screen
	// receives an exercise id under the same extra key that this fragment reads as a category id.
	args.putString(Constants.EXTRA_EXERCISE_ID, (String) mAdapter.getItem(position));
	changeState(Constants.STATE_EXERCISE, args);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	Log.d(TAG, "category id : " + mCategoryId);
	// Both placeholders are filled in order, first the category id and then the current user's
	// program id, so only exercises matching both appear.
	return new CursorLoader(getActivity(),
		WorkoutProvider.EXERCISES_URI, PROJECTION,
		"fk_category_id=? AND fk_program_id=?",
		new String[] {mCategoryId, UserModel.getInstance().getUser().getProgramId()}, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	// swapCursor leaves the old cursor open because the CursorLoader owns and closes it.
	mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
	mAdapter.swapCursor(null);
    }
    
    /**
     * Custom adapter to get the ID
     */
    private class ExerciseDetailAdapter extends CursorAdapter {
	private final Context mContext;
	
	public ExerciseDetailAdapter(Context context) {
	    // Starts with no cursor and no auto-requery; rows arrive only through the loader
	    // callbacks.
	    super(context, null, false);
	    mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    View view = LayoutInflater.from(mContext).inflate(R.layout.view_exercise_detail_list_item, parent, false);
	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    ((FontTextView) view).setText(cursor.getString(2));
	}
	
	/**
	 * To get the exercise id from outside
	 */
	@Override
	public Object getItem(int position) {
	    // Moves the adapter's cursor to the tapped row and reads its exercise_id column, so it
	    // needs a loaded cursor at click time.
	    mCursor.moveToPosition(position);
	    return mCursor.getString(1);
	}
    }
    
    /**
     * Create a new fragment with bundle arguments
     */
    public static ExerciseDetailFragment newInstance(Bundle args) {
	ExerciseDetailFragment f = new ExerciseDetailFragment();
	f.setArguments(args);
	return f;
    }
}
