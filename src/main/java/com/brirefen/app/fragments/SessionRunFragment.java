/*
 * Runs the screen shown during a workout run: a three-page pager (music, chrono, map) with a row
 * of buttons and a tab strip to switch pages, and the timed voice sounds that play as the run goes
 * on. On resume it registers as a run listener. It restores a saved run if this process has no run
 * time. It then starts a loader chain: first the run's sounds for the current session item, then,
 * if preferences allow, the active encouragements, which are placed into long gaps between those
 * sounds. When loading ends, checkRunStarted restarts a restored run. Each run change plays the
 * next due sound in timecode order, with one MediaPlayer at a time under transient audio focus.
 */
package com.brirefen.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.EncouragementSound;
import com.brirefen.app.models.session.RunSound;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.uis.SlidingTabStrip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SessionRunFragment extends ActionBarFragment
                                implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
                                           SessionModel.OnRunChangedListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = "SessionRunFragment";
    /**
     * Column order matters: onLoadFinished reads these by index, 0 id, 1 timecode, 2 file.
     */
    private static final String[] PROJECTION_RUN_SOUNDS = {"_id", "timecode", "file"};
    /**
     * Read by index in the encouragement branch of onLoadFinished: 0 id, 1 path, 2 duration.
     */
    private static final String[] PROJECTION_ENCOURAGEMENT = {"_id", "path", "duration"};

    private ViewPager mPager;
    private ViewGroup mContainer;
    private MediaPlayer mSoundPlayer;
    private AudioManager mAudioManager;
    /**
     * Sounds to play, kept in ascending timecode order; rebuilt by onLoadFinished and walked by
     * onRunChange through mSoundCount.
     */
    private ArrayList<RunSound> mSounds;
    /**
     * Index in mSounds of the next sound to play; reset to 0 in onViewCreated, it only grows, and
     * it advances even when a sound could not be played.
     */
    private int mSoundCount;
    /**
     * True when onResume restored a saved run; checkRunStarted restarts a run only in that case.
     */
    private boolean mRestored;


//========================================================================================================================//
//==================================================INTERFACES===========================================================//
//========================================================================================================================//

    public interface EndRunCallback {

        void endRun();
    }

//========================================================================================================================//
//==================================================CALLBACKS===========================================================//
//========================================================================================================================//
    private EndRunCallback mEndRunCallback = new EndRunCallback() {
        @Override
        public void endRun() {
            // Releases the current sound and its audio focus before the state changes, so nothing
            // keeps playing over the rating screen.
            stopPlayer();
            changeState(Constants.STATE_RUN_RATING);
        }
    };

//========================================================================================================================//
//==================================================ADAPTERS===========================================================//
//========================================================================================================================//
    private static class SessionRunAdapter extends FragmentStatePagerAdapter {

        /**
         * The end-of-run callback handed to each chrono page this adapter creates.
         */
        private final EndRunCallback mCallback;

        public SessionRunAdapter(FragmentManager fm, EndRunCallback callback) {
            super(fm);

            mCallback = callback;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment frag = null;
            // Positions match the button mapping in onClick: 0 music, 1 chrono, 2 map; getCount
            // limits positions to these three.
            switch(position) {

                case 0:
                    frag = new RunMusicFragment();
                    break;
                case 1:
                    // Only the chrono page gets the end-of-run callback.
                    frag = new RunChronoFragment();
                    ((RunChronoFragment) frag).setEndRunCallback(mCallback);
                    break;
                case 2:
                    frag = new RunMapFragment();
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

//========================================================================================================================//
//==================================================OVERRIDE METHODS======================================================//
//========================================================================================================================//
    @Override
    void initActionBar() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_run, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // analytics
        StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_RUNNING, UserModel.getInstance().getUser().getLevel()));

        ((MainActivity) getActivity()).startLocationRequest();
        // Saved run state is restored before the loaders start, because checkRunStarted reads the
        // restored run time. Only a run with no time is restored (its process was gone): a run of
        // this process keeps its own route, and stays paused if the user paused it.
        mRestored = SessionModel.getInstance().getRunTime() == 0;
        if(mRestored) PreferencesManager.getInstance().retrieveSessionRun();
        // Removing first keeps this fragment registered once when onResume runs again without an
        // onDestroy in between.
        SessionModel.getInstance().removeListener(this);
        SessionModel.getInstance().addListener(this);

        // Started after the listener is registered; onLoadFinished then may chain the
        // encouragement loader and always ends in checkRunStarted.
        getLoaderManager().initLoader(Constants.LOADER_SESSION_RUN, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A run that is not running is not saved here.
        if(SessionModel.getInstance().isRunStarted())
            PreferencesManager.getInstance().saveSessionRun();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Location updates started in onResume stop only here, so they continue while the fragment
        // is paused. So do the run's sounds.
        stopLocationRequest();
        SessionModel.getInstance().removeListener(this);
        stopPlayer();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // A chrono page restored by the pager, without getItem, gets the callback here.
        if (childFragment instanceof RunChronoFragment)
            ((RunChronoFragment) childFragment).setEndRunCallback(mEndRunCallback);
    }

    private void stopLocationRequest() {

        ((MainActivity) getActivity()).stopLocationRequest();
    }


    @Override
    public void onLocationChange(Location location) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = ((ViewPager) view.findViewById(R.id.session_run_pager));
        // A limit of 2 keeps all three pages alive from any position, so the chrono and map pages
        // are not destroyed while another page is shown.
        mPager.setOffscreenPageLimit(2);
        // The child fragment manager makes the pages children of this fragment, which is what lets
        // onAttachFragment see restored chrono pages.
        mPager.setAdapter(new SessionRunAdapter(getChildFragmentManager(), mEndRunCallback));
        mContainer = ((LinearLayout) view.findViewById(R.id.session_run_button_container));
        // Each button in the container gets this fragment as its listener; onClick maps their ids
        // to pages.
        int count = mContainer.getChildCount();
        for(int i=0; i<count; i++) {
            mContainer.getChildAt(i).setOnClickListener(this);
        }
        SlidingTabStrip mTabStrip = ((SlidingTabStrip) view.findViewById(R.id.session_run_tab_strip));
        mTabStrip.setViewPager(mPager);
        mTabStrip.setContainer(mContainer);
        // Opens on the chrono page.
        mPager.setCurrentItem(1, true);

        // audiomanager
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // A new list and a zero index come with each new view, so playback starts again from the
        // first sound.
        mSounds = new ArrayList<RunSound>();
        mSoundCount = 0;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.session_run_music:
                mPager.setCurrentItem(0, true);
                break;
            case R.id.session_run_chrono:
                mPager.setCurrentItem(1, true);
                break;
            case R.id.session_run_map:
                mPager.setCurrentItem(2, true);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.d(TAG, "session item id : "+ SessionModel.getInstance().getSessionItemId());
        CursorLoader loader;
        // Any id other than LOADER_SESSION_RUN builds the encouragement query; this class uses
        // only these two loader ids.
        if(id == Constants.LOADER_SESSION_RUN) {
            Log.d(TAG, "create loader session run");
            // Selects the sounds of the current session item; the item id is read once, when the
            // loader is created.
            loader = new CursorLoader(getActivity(),
                    WorkoutProvider.RUN_SOUNDS_URI,
                    PROJECTION_RUN_SOUNDS,
                    "fk_run_id=?",
                    new String[] {Integer.toString(SessionModel.getInstance().getSessionItemId())},
                    null);
        }
        else {
            Log.d(TAG, "create loader encouragements");
            // Only encouragements whose active flag is 1, the value StarsEncouragementFragment
            // writes when a switch is turned on.
            loader = new CursorLoader(getActivity(),
                    WorkoutProvider.ENCOURAGEMENTS_URI,
                    PROJECTION_ENCOURAGEMENT,
                    "active=?",
                    new String[] {Integer.toString(1)},
                    null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onloadfinished : "+ loader.getId());

        // run sounds have ben beloaded
        if(loader.getId() == Constants.LOADER_SESSION_RUN) {

            // Cleared first so a reload replaces the list instead of appending duplicates.
            mSounds.clear();
            Log.d(TAG, data + " // " + (data != null ? data.getCount() : 0));
            // A null or empty cursor leaves the list empty, and the chain still goes on.
            if (data != null && data.moveToFirst()) {

                while(!data.isAfterLast()) {

                    RunSound sound = new RunSound();

                    Log.d(TAG, data.getInt(0) + " // " + data.getInt(1) + " // " + data.getString(2));

                    sound.setId(data.getInt(0));
                    sound.setTimecode(data.getInt(1));
                    sound.setFile(data.getString(2));

                    mSounds.add(sound);

                    data.moveToNext();
                }
            }

            // sort
            Collections.sort(mSounds, new Comparator<RunSound>() {
                @Override
                public int compare(RunSound lhs, RunSound rhs) {
                    // Ascending timecode; onRunChange relies on this order because it only checks
                    // the sound at mSoundCount.
                    return lhs.getTimecode() - rhs.getTimecode();
                }
            });
            Log.d(TAG, "run sounds : "+ mSounds.size());

            // Encouragements are merged only after the run sounds are in place; with
            // encouragements off, the run can resume at once.
            if(PreferencesManager.getInstance().isEncouragementEnabled()) {
                Log.d(TAG, "encouragements enabled");
                getLoaderManager().initLoader(Constants.LOADER_ENCOURAGEMENT, null, this);
            }
            else checkRunStarted();
        }
        else {
            Log.d(TAG, "encouragements loaded");
            ArrayList<EncouragementSound> encouragements = new ArrayList<EncouragementSound>();
            if (data != null && data.moveToFirst()) {

                Log.d(TAG, "encouragements cursor : "+ data.getCount());
                while(!data.isAfterLast()) {

                    EncouragementSound encouragement = new EncouragementSound();

                    Log.d(TAG, data.getInt(0)+" // "+data.getString(1)+" // "+data.getInt(2));
                    encouragement.setId(data.getInt(0));
                    encouragement.setPath(data.getString(1));
                    encouragement.setDuration(data.getInt(2));

                    encouragements.add(encouragement);

                    data.moveToNext();
                }
            }

            // randomize
            Collections.shuffle(encouragements);

            // New entries are collected apart and added after the loop, so each gap is measured
            // between the run's own sounds only.
            ArrayList<RunSound> temp = new ArrayList<RunSound>();
            // cycle through run sounds and add encouragements
            int count = mSounds.size()-1;
            // count is size minus one, one pass per gap between neighbours; with zero or one sound
            // the loop does not run and nothing is added.
            for(int i=0; i<count; i++) {

                // get time difference between sounds
                int diffTimecode = mSounds.get(i+1).getTimecode() - mSounds.get(i).getTimecode();
                Log.d(TAG, "diff time : " + diffTimecode);

                // Only gaps over 60 get an encouragement, each taken once from the shuffled list;
                // when the list runs out, later gaps stay empty.
                if(diffTimecode > 60 && encouragements.size() > 0) {

                    EncouragementSound encouragement = encouragements.remove(0);

                    RunSound sound = new RunSound();
                    sound.setFile(encouragement.getPath());
                    // fix time code
                    int timecode = mSounds.get(i).getTimecode() + (diffTimecode - encouragement.getDuration())/2;
                    Log.d(TAG, "timecode : " + encouragement.getPath() + " // " + mSounds.get(i).getFile() + " // " + mSounds.get(i).getTimecode() + " // " + timecode);
                    // Centres the encouragement in the gap: sounds at 100 and 220 with a duration
                    // of 20 give diff 120 and timecode 100 + (120 - 20) / 2 = 150, so it ends at
                    // 170 with 50 free on each side; integer division drops odd halves.
                    sound.setTimecode(timecode);
                    temp.add(sound);
                }
            }

            // Merged, then sorted again, so each encouragement falls between the two sounds it was
            // placed for.
            mSounds.addAll(temp);
            //sort
            Collections.sort(mSounds, new Comparator<RunSound>() {
                @Override
                public int compare(RunSound lhs, RunSound rhs) {
                    return lhs.getTimecode() - rhs.getTimecode();
                }
            });

            Log.d(TAG, "run sounds + encouragements : "+ mSounds.size());
            checkRunStarted();
        }
    }

    private void checkRunStarted() {
        // Restarts only a restored run that has time and is not running; a fresh run, or one still
        // live in this process, is left as it is.
        if(mRestored && SessionModel.getInstance().getRunTime() > 0 && !SessionModel.getInstance().isRunStarted())
            SessionModel.getInstance().toggleRun();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset");
    }

    @Override
    public void onRunChange() {

        // Plays at most one sound per run change: the next one whose timecode the run time has
        // reached. If several are due at once, they play on successive changes, and each new one
        // stops the one before.
        if(mSoundCount < mSounds.size() && SessionModel.getInstance().getRunTime() >= mSounds.get(mSoundCount).getTimecode()) {

            Log.d(TAG, SessionModel.getInstance().getRunTime()+" // "+mSounds.get(mSoundCount).getTimecode());
            playNextSound();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Focus is given back when a sound ends; the player itself is released by the next
        // stopPlayer.
        if(mAudioManager != null && mAudioFocusListener != null)
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    private void playNextSound() {

        // Releases any previous sound and its focus first, so only one player exists at a time.
        stopPlayer();

        // An entry whose name contains .3gp is played from that path; any other entry is looked up
        // as a raw resource name.
        boolean isFile = mSounds.get(mSoundCount).getFile().contains(".3gp");

        if(isFile) {

            // Transient focus that allows other audio to duck, so music can keep playing more
            // quietly under the cue.
            int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            Log.d(TAG, "audio focus request : " + result);
            // checking for request
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                try {
                    mSoundPlayer = new MediaPlayer();
                    mSoundPlayer.setDataSource(mSounds.get(mSoundCount).getFile());
                    mSoundPlayer.setOnCompletionListener(this);
                    // prepare runs synchronously; an IOException from the data source or from
                    // prepare is only printed, and the sound is skipped.
                    mSoundPlayer.prepare();
                    mSoundPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {

            Context context = BrirefenApp.getAppContext();

            // getIdentifier returns 0 when no raw resource has this name, so the check below skips
            // unknown names.
            int resource = context.getResources().getIdentifier(mSounds.get(mSoundCount).getFile(), "raw", context.getPackageName());
            if(resource > 0) {

                int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                Log.d(TAG, "audio focus request : " + result);
                // checking for request
                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mSoundPlayer = MediaPlayer.create(context, resource);
                    mSoundPlayer.setOnCompletionListener(this);
                    mSoundPlayer.start();
                }
            }
        }

        // Advanced whether or not the sound played, so a failed sound is never attempted again.
        mSoundCount++;
    }

    private void stopPlayer() {

        // Focus is returned before the player is released, whether or not a sound is still
        // playing.
        if(mAudioManager != null && mAudioFocusListener != null)
            mAudioManager.abandonAudioFocus(mAudioFocusListener);

        if(mSoundPlayer != null) {

            // release frees the player's resources; clearing the field lets the null check skip it
            // next time.
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
    }

//========================================================================================================================//
//==================================================LISTENERS===========================================================//
//========================================================================================================================//
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; this code neither pauses nor ducks playback in
            // response.
            Log.d(TAG, "audio focus change : "+ focusChange);
        }
    };

}
