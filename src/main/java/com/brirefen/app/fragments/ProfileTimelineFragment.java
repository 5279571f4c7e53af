/*
 * Shows the user's history feed, newest first. The loader queries the history table without weight
 * rows. onLoadFinished turns each row into a HistoryItem: level rows keep their level and date,
 * and other rows keep distance, duration, calories and date. It then sorts the items by date,
 * descending, and passes them to the adapter. The adapter draws level rows with program or level
 * text and session rows with distance, minutes:seconds and calories, while a progress bar covers
 * the list from resume until the load finishes.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.widgets.FontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ProfileTimelineFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Inner classes
    private static class ProfileTimelineAdapter extends BaseAdapter {

        private final Context mContext;
        private final SimpleDateFormat mFormat;
        /**
         * After setItems this is the same list object as the fragment's mItems, which the fragment
         * clears and refills on each load.
         */
        private ArrayList<HistoryItem> mItems;

        public ProfileTimelineAdapter(Context pContext) {
            mContext = pContext;

            // The date pattern comes from a string resource and is formatted in the default
            // locale.
            mFormat = new SimpleDateFormat(mContext.getString(R.string.profile_timeline_item_date), Locale.getDefault());
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int pPosition) {
            return mItems.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            // Uses the position as the id, because history items carry no id here.
            return pPosition;
        }

        @Override
        public View getView(int pPosition, View pView, ViewGroup pParent) {
            if( pView == null ) {
                pView = LayoutInflater.from(mContext).inflate(R.layout.view_profile_timeline_item, pParent, false);
                pView.setTag(new ProfileTimelineViewHolder(pView));
            }

            ProfileTimelineViewHolder vHolder = (ProfileTimelineViewHolder) pView.getTag();

            if( vHolder != null ) {
                HistoryItem vItem = mItems.get(pPosition);

                // Format date
                vHolder.getDate().setText(mFormat.format(vItem.date));

                // Set Drawable and text
                if( vItem.type == HistoryItems.TYPE_LEVEL ) {
                    // The item's level is set on the bullet drawable; session rows set level 0
                    // instead.
                    vHolder.getBullet().getDrawable().setLevel(vItem.level);
                    // Level 1 is the row ProfileModeFragment inserts on a program change, so it
                    // gets the program text instead of the level text.
                    if( vItem.level == 1 ) {
                        vHolder.getContent().setText(Html.fromHtml(mContext.getString(R.string.profile_timeline_item_program)));
                    } else {
                        vHolder.getContent().setText(Html.fromHtml(mContext.getString(R.string.profile_timeline_item_level, vItem.level)));
                    }
                } else {
                    // Integer division and remainder by 60; for example, 125 gives 2 and 5.
                    int minutes = (int) Math.floor(vItem.duration / 60);
                    int seconds = vItem.duration % 60;
                    // Scaled by 1/1000; for example, 5230 gives 5.23.
                    float distance = (vItem.distance * 0.001f);

                    String time = mContext.getString(R.string.profile_timeline_item_time, minutes, seconds);
                    vHolder.getBullet().getDrawable().setLevel(0);
                    vHolder.getContent().setText(Html.fromHtml(mContext.getString(R.string.profile_timeline_item_session, distance, time, vItem.calorie)));
                }
            }

            return pView;
        }

        public void setItems(ArrayList<HistoryItem> pItems) {
            mItems = pItems;
            // Same rule as the mode adapter: a non-empty list refreshes the rows, while null or
            // empty invalidates them.
            if( mItems != null && mItems.size() > 0 ) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private static class ProfileTimelineViewHolder {

        ImageView bullet;
        FontTextView date;
        FontTextView content;

        public ProfileTimelineViewHolder(View pView) {
            bullet = (ImageView) pView.findViewById(R.id.profile_timeline_item_bullet);
            date = (FontTextView) pView.findViewById(R.id.profile_timeline_item_date);
            content = (FontTextView) pView.findViewById(R.id.profile_timeline_item_content);
        }

        public ImageView getBullet() {
            return bullet;
        }

        public FontTextView getDate() {
            return date;
        }

        public FontTextView getContent() {
            return content;
        }

    }

    // Members
    private ArrayList<HistoryItem> mItems;
    private ListView mList;
    private ProfileTimelineAdapter mAdapter;
    private ProgressBar mProgress;

    /**
     * The column order fixes the indexes in onLoadFinished: 1 type, 2 distance, 3 duration, 4
     * calorie, 5 level, 6 created_at.
     */
    private static String[] PROJECTION = new String[] {
        "_id", 
        "type", 
        "distance",
        "duration",
        "calorie",
        "level",
        "created_at"
    };

    // Constants
    public static final String TAG = "ProfileTimeline";

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_timeline, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Init members
        mItems = new ArrayList<HistoryItem>();

        // Init adapter / list
        mAdapter = new ProfileTimelineAdapter(getActivity());
        mList = (ListView) pView.findViewById(R.id.profile_timeline_list);
        mList.setAdapter(mAdapter);

        mProgress = (ProgressBar) pView.findViewById(R.id.profile_timeline_progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        StatsManager.getInstance().sendScreenView(StatsManager.PAGE_PROFILE_FEED);

        // INVISIBLE keeps the list's layout space while the progress bar shows, until
        // onLoadFinished swaps them.
        mProgress.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);

        // Uses the fragment's own LoaderManager, and unlike the mode screen, this loader is not
        // destroyed in onPause.
        getLoaderManager().initLoader(Constants.LOADER_PROFILE_TIMELINE, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int pId, Bundle pArgs) {
        // Weight rows are left out through a bound selection argument, so the timeline gets only
        // level and session rows.
        return new CursorLoader(getActivity(), WorkoutProvider.HISTO_URI, PROJECTION, "type!=?", new String[]{Integer.toString(HistoryItems.TYPE_WEIGHT)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> pLoader, Cursor pData) {
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);

        // Clear items
        mItems.clear();

        // If has datas
        if( pData.moveToFirst() ) {

            while( !pData.isAfterLast() ) {

                // Get type
                int vType = pData.getInt(1);
                // A new item for each row. Only the fields for its kind are filled: level rows
                // read columns 5 and 6, and every other type reads 2, 3, 4 and 6.
                HistoryItem vItem = new HistoryItem();

                // Program change
                if( vType == HistoryItems.TYPE_LEVEL ) {
                    vItem.type = vType;
                    vItem.level = pData.getInt(5);
                    vItem.parseDate(pData.getString(6));
                }
                // Session finish
                else {
                    vItem.type = vType;
                    vItem.distance = pData.getInt(2);
                    vItem.duration = pData.getInt(3);
                    vItem.calorie = pData.getInt(4);
                    vItem.parseDate(pData.getString(6));
                }

                mItems.add(vItem);

                pData.moveToNext();
            }
        }

        // Sort
        Collections.sort(mItems, new Comparator<HistoryItem>() {
            @Override
            public int compare(HistoryItem pLhs, HistoryItem pRhs) {
                // Compares right to left, which gives descending dates, so the newest entry comes
                // first.
                return pRhs.date.compareTo(pLhs.date);
            }
        });

        // Set result to adapter
        mAdapter.setItems(mItems);
    }

    /**
     * Nothing to release: the items were copied out of the cursor, so the list keeps showing them.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> pLoader) {
    }

}
