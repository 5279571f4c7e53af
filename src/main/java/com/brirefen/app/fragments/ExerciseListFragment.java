/*
 * Lists exercise categories in a RecyclerView and opens a category's exercise list when it is
 * tapped. The loader is started in onViewCreated and queries all categories. ExerciseListAdapter
 * receives the loaded cursor and binds each row's title, plus a drawable found by the image
 * column's name, into an ExerciseListViewHolder. Each holder remembers its category id and image
 * resource. A tap passes the id, the image and the label text through ExerciseListHolderCallback
 * to the fragment, which packs them under the extra keys that ExerciseDetailFragment reads.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.widgets.FontTextView;

/**
 * Exercise families list fragment.
 */
public class ExerciseListFragment extends ActionBarFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "ExerciseListFragment";
	
	/**
	 * onBindViewHolder reads index 0 as the category id, 1 as the label text and 3 as the drawable
	 * name, so the column order must stay in step with it.
	 */
	private static final String[] PROJECTION = {"category_id",
		"title",
		"label",
		"image"};
	
	private ExerciseListAdapter mAdapter;
	/**
	 * Bridges holder clicks back to the fragment. The three values become the detail screen's
	 * category id, header image and title.
	 */
	private ExerciseListHolderCallback mCallback = new ExerciseListHolderCallback() {
		@Override
		public void onClick(String categoryId, int imageResource, String text) {
					Bundle args = new Bundle();
					args.putString(Constants.EXTRA_EXERCISE_ID, categoryId);
					args.putInt(Constants.EXTRA_EXERCISE_IMAGE, imageResource);
					args.putString(Constants.EXTRA_EXERCISE_TITLE, text);
					changeState(Constants.STATE_EXERCISE_DETAIL, args);
		}
	};
    
    @Override
	void initActionBar() {
		// This is a top-level screen, so it uses drawer mode, while the detail screens use back
		// mode.
		setMode(ACTIONBAR_MODE.DRAWER);
		setTitle(R.string.exercise_title);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exercise_list, container,
				false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "exercise list view created");
		RecyclerView mRecycler = (RecyclerView) view.findViewById(R.id.exercise_list_view);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mRecycler.setLayoutManager(mLayoutManager);
		mAdapter = new ExerciseListAdapter(getActivity(), mCallback);
		mRecycler.setAdapter(mAdapter);
		// Started after the adapter is created and set, so onLoadFinished has an adapter to
		// receive the cursor.
		getLoaderManager().initLoader(Constants.LOADER_EXERCISE_LIST, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatsManager.getInstance().sendScreenView(StatsManager.PAGE_EXERCISE_CATEGORIES);
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	return new CursorLoader(getActivity(),
		WorkoutProvider.CATEGORIES_URI, PROJECTION, null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	mAdapter.setCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
	mAdapter.setCursor(null);
    }
    
    @Override
    public void onDestroy() {
	super.onDestroy();
	// destroyLoader runs onLoaderReset for a loader that delivered data, which clears the
	// adapter's cursor.
	getLoaderManager().destroyLoader(Constants.LOADER_EXERCISE_LIST);
    }
    
    /**
     * Custom adapter implementation with RecyclerView
     */
    private static class ExerciseListAdapter extends
    	RecyclerView.Adapter<ExerciseListViewHolder> {
    	private static final String TAG = "ExerciseListAdapter";
    	
    	private final Context mContext;
    	private Cursor mCursor;
    	private final ExerciseListHolderCallback mCallback;
    	
    	public ExerciseListAdapter(Context ctx, ExerciseListHolderCallback callback) {
    	    super();
    	    mContext = ctx;
    	    mCallback = callback;
    	    Log.d(TAG, "custom adapter");
    	}
    	
    	/**
    	 * Replaces the cursor without closing the old one, since the loader owns it, and redraws
    	 * every row; null empties the list.
    	 */
    	public void setCursor(Cursor cursor) {
    	    mCursor = cursor;
    	    notifyDataSetChanged();
    	}

		@Override
		public ExerciseListViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {
		    View v = LayoutInflater.from(mContext).inflate(R.layout.view_exercise_list_item, viewGroup, false);
		    return new ExerciseListViewHolder(v, mCallback);
		}
    
		@Override
		public void onBindViewHolder(ExerciseListViewHolder holder, int position) {
		    // Positions the shared cursor on this item's row before reading its columns.
		    mCursor.moveToPosition(position);
    		// Looks up the drawable by the image column's name. An unknown name yields 0, which is
    		// still stored and sent on click, and the detail screen skips image ids that are not
    		// above 0.
    		int imageId = mContext.getResources().getIdentifier(mCursor.getString(3), "drawable", mContext.getPackageName());
    		holder.setImageResource(imageId);
		    holder.getLabel().setText(mCursor.getString(1));
		    holder.setCategoryId(mCursor.getString(0));
		    Log.d(TAG, mCursor.getString(0));
		}

		@Override
		public int getItemCount() {
		    // With no cursor the list is empty, which also keeps onBindViewHolder from running
		    // against a null cursor.
		    return mCursor != null ? mCursor.getCount() : 0;
		}
    }
    
    /**
     * Holds an exercise family item and forwards clicks to the callback.
     */
    private static class ExerciseListViewHolder extends RecyclerView.ViewHolder {
    	private final ImageView image;
    	private final FontTextView label;
    	/**
    	 * Holders are recycled, so these fields are rewritten on every bind, and the click
    	 * listener reads them at tap time instead of capturing them.
    	 */
    	private String categoryId;
    	private int mImageResource;
    	
		public ExerciseListViewHolder(View itemView, final ExerciseListHolderCallback callback) {
		    super(itemView);
		    itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label text comes from the view at click time, so it is whatever was last
					// bound to this holder.
					callback.onClick(categoryId, mImageResource, label.getText().toString());
				}
			});
		    image = (ImageView) itemView.findViewById(R.id.exercise_list_item_image);
		    label = (FontTextView) itemView.findViewById(R.id.exercise_list_item_label);
		}
		
		/**
		 * Label view of the item
		 */
		public FontTextView getLabel() {
		    return label;
		}
		
		/**
		 * Set exercise family id.
		 * Runtime use only.
		 */
		public void setCategoryId(String categoryId) {
		    this.categoryId = categoryId;
		}

		/**
		 * Set image resource and save the id for callback
		 */
		public void setImageResource(int resource) {
			// Stored because an ImageView offers no getter for the resource id it was given, and
			// the click callback needs it.
			mImageResource = resource;
		    image.setImageResource(resource);
		}
    }
    
    /**
     * Implemented by the fragment to receive the bound values of a tapped row.
     */
    public interface ExerciseListHolderCallback {
    	public void onClick(String categoryId, int imageResource, String text);
    }
}
