/*
 * Lists the stars-type encouragement sounds, loaded through a CursorLoader into a CursorAdapter.
 * Each row shows a title and a duration. Each row also has a switch that writes the sound's active
 * flag back to the provider. Its play button previews the sound through the fragment's callback.
 * There is one MediaPlayer at a time, and pressing the playing row again stops it. Pausing or
 * muting stops any preview and clears the play buttons.
 */
package com.brirefen.app.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.Encouragements;
import com.brirefen.app.models.Constants;
import com.brirefen.app.widgets.FontTextView;

public class StarsEncouragementFragment extends Fragment
                                    implements LoaderManager.LoaderCallbacks<Cursor>,
                                               EncouragementFragment.Mutable {

    public static final String TAG = "StarsEncouragementFrag";
    /**
     * Column order is read by index in bindView: 0 id, 1 title, 2 duration, 3 path, 4 active.
     */
    public static final String[] PROJECTION = new String[] { "_id",
                                                             "title",
                                                             "duration",
                                                             "path",
                                                             "active" };
    private StarsEncouragementAdapter mAdapter;
    private MediaPlayer mPlayer;
    private ListView mList;
    /**
     * Path of the sound being previewed, or null when nothing plays; playEncouragement compares
     * against it to toggle.
     */
    private String mCurrentPlay;

//========================================================================================================================//
//==================================================INTERFACES===========================================================//
//========================================================================================================================//
    public interface StarsEncouragementCallback {
        void playEncouragement(String path);
    }

//========================================================================================================================//
//==================================================CALLBACKS===========================================================//
//========================================================================================================================//
    private StarsEncouragementCallback mEncouragementCallback = new StarsEncouragementCallback() {
        @Override
        public void playEncouragement(String path) {

            // Computed before stopPlaying, which clears mCurrentPlay; pressing the row that is
            // playing therefore only stops it.
            boolean isDifferent = !path.equals(mCurrentPlay);

            Log.d(TAG, "play : "+ path+" // "+isDifferent);
            // stop actual playback first
            stopPlaying();

            if(isDifferent) {
                // remember new playback
                mCurrentPlay = path;

                // Selects the button of each visible row whose tag, set in bindView, equals this
                // path; rows not on screen are not marked.
                int count = mList.getChildCount();
                for(int i=0; i<count; i++) {
                    View view = mList.getChildAt(i);
                    if(view.getTag().equals(path)) {
                        view.findViewById(R.id.stars_encouragement_item_player_button).setSelected(true);
                    }
                }

                // request media player
                mPlayer = MediaPlayer.create(getActivity(), getActivity().getResources().getIdentifier(path, "raw", getActivity().getPackageName()));
                // Plays the raw resource named by the path; on completion, stopPlaying resets the
                // buttons and releases the player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                    }
                });
                mPlayer.start();
            }
        }
    };


//========================================================================================================================//
//==================================================ADAPTERS===========================================================//
//========================================================================================================================//
    /**
     * Stars Encouragement Adapter
     */
    private static class StarsEncouragementAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;
        private final StarsEncouragementCallback mCallback;

        public StarsEncouragementAdapter(Context context, StarsEncouragementCallback callback) {
            // Starts with no cursor and flag 0, so the adapter does not requery by itself; cursors
            // come from the loader through swapCursor.
            super(context, null, 0);

            mInflater = LayoutInflater.from(context);
            mCallback = callback;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.view_stars_encouragement_list_item, parent, false);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // set name
            ((FontTextView) view.findViewById(R.id.stars_encouragement_item_name)).setText(cursor.getString(1));
            // set duration
            ((FontTextView) view.findViewById(R.id.stars_encouragement_item_duration)).setText(mContext.getString(R.string.stars_encouragement_item_duration, cursor.getInt(2)));

            // Captured as finals for the listeners below, because the cursor moves on to other
            // rows after binding.
            final int id = cursor.getInt(0);
            final String path = cursor.getString(3);
            // The tag lets playEncouragement find this row by path.
            view.setTag(path);
            // set switch and listener
            Switch activeSwitch = (Switch) view.findViewById(R.id.stars_encouragement_item_switch);
            // A recycled row's old listener is removed before setChecked, so binding does not fire
            // an update for a different row or write back the stored value.
            activeSwitch.setOnCheckedChangeListener(null);
            activeSwitch.setChecked(cursor.getInt(4) == 1);

            Log.d(TAG, "checked : "+ cursor.getInt(4)+ " // "+cursor.getString(1));
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    ContentValues values = new ContentValues();
                    // Writes 1 or 0 for this row's id only; the run screen loads encouragements
                    // where active is 1.
                    values.put("active", isChecked ? 1 : 0);
                    mContext.getContentResolver().update(
                            WorkoutProvider.ENCOURAGEMENTS_URI,
                            values,
                            "_id=?",
                            new String[] {Integer.toString(id)}
                    );
                }
            });

            // set player button and listener
            view.findViewById(R.id.stars_encouragement_item_player_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the fragment, which owns the player and the current path.
                    mCallback.playEncouragement(path);
                }
            });
        }
    }

//========================================================================================================================//
//==================================================OVERRIDE METHODS======================================================//
//========================================================================================================================//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stars_encouragement, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(R.id.stars_encouragement_list);
        mAdapter = new StarsEncouragementAdapter(getActivity(), mEncouragementCallback);
        mList.setAdapter(mAdapter);

        // onLoadFinished fills the adapter when the query returns.
        getLoaderManager().initLoader(Constants.LOADER_STARS_ENCOURAGEMENT, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops any preview.
        stopPlaying();
    }

    private void stopPlaying() {

        // mList is null until onViewCreated; in that case only the button reset is skipped, and
        // the player is still released.
        if(mList != null) {
            int count = mList.getChildCount();
            for (int i = 0; i < count; i++) {

                mList.getChildAt(i).findViewById(R.id.stars_encouragement_item_player_button).setSelected(false);
            }
        }

        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mCurrentPlay = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Only stars-type encouragements, whatever their active flag, so rows can be switched both
        // on and off.
        return new CursorLoader(
                getActivity(),
                WorkoutProvider.ENCOURAGEMENTS_URI,
                PROJECTION,
                "type=?",
                new String[] {Integer.toString(Encouragements.TYPE_STARS)},
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The adapter shows the new cursor; the loader keeps ownership of the old one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Dropping the cursor when the loader resets keeps the list from reading a cursor the
        // loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void mute() {

        // Muting stops any preview and resets the play buttons.
        stopPlaying();
    }

}
