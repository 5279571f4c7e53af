/*
 * Shows the chrono, distance and calories of the current run and lets the user toggle or end it.
 * The fragment registers with the SessionModel singleton when its view is made and redraws all
 * four texts on each onRunChange callback. A LockButton blocks every click and disables the end
 * button while locked. Ending the run removes all session listeners, pauses the run, stops
 * location updates in MainActivity and then calls the EndRunCallback given through
 * setEndRunCallback.
 */
package com.brirefen.app.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.uis.LockButton;
import com.brirefen.app.widgets.FontButton;
import com.brirefen.app.widgets.FontTextView;

/**
 * RunChronoFragment : run chrono during run
 */

public class RunChronoFragment extends BasicFragment implements View.OnClickListener, SessionModel.OnRunChangedListener, LockButton.OnLockListener {

    /**
     * tag for debug
     */
    private static final String TAG = RunChronoFragment.class.getSimpleName();
    /**
     * minutes timer
     */
    private FontTextView mMinutes;
    /**
     * seconds timer
     */
    private FontTextView mSeconds;
    /**
     * distance textview
     */
    private FontTextView mDistance;
    /**
     * calories textview
     */
    private FontTextView mCalories;
    /**
     * lock button
     */
    private LockButton mLockButton;
    /**
     * play imagebutton
     */
    private ImageButton mPlayButton;
    /**
     * end button
     */
    private FontButton mEndButton;
    /**
     * run started
     */
    private boolean mIsRunStarted;

    /**
     * end run callback : send to previous fragment
     */
    private SessionRunFragment.EndRunCallback mEndRunCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_run_chrono, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMinutes = (FontTextView) view.findViewById(R.id.run_chrono_time_minutes);
        mSeconds = (FontTextView) view.findViewById(R.id.run_chrono_time_seconds);
        mDistance = (FontTextView) view.findViewById(R.id.run_chrono_distance);
        mCalories = (FontTextView) view.findViewById(R.id.run_chrono_calories);
        // The texts start at zero with the same format strings onRunChange uses, so the screen
        // reads consistently before the first session update.
        mMinutes.setText(getString(R.string.run_chrono_time, 0));
        mSeconds.setText(getString(R.string.run_chrono_time, 0));
        mDistance.setText(Html.fromHtml(getString(R.string.run_chrono_distance, 0f)));
        mCalories.setText(Html.fromHtml(getString(R.string.run_chrono_calories, 0)));
        mLockButton = (LockButton) view.findViewById(R.id.run_chrono_lock_button);
        mLockButton.setOnLockListener(this);
        mPlayButton = (ImageButton) view.findViewById(R.id.run_chrono_play_button);
        mPlayButton.setOnClickListener(this);
        mEndButton = (FontButton) view.findViewById(R.id.run_chrono_end_button);
        mEndButton.setOnClickListener(this);
        // Registered here and removed with the view, or by the end button through
        // removeAllListeners.
        SessionModel.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SessionModel.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        // While locked, every click is dropped, play included, so the lock has to be released
        // first.
        if (mLockButton.isLocked()) {
            return;
        }
        switch (v.getId()) {
            case R.id.run_chrono_play_button:
                SessionModel.getInstance().toggleRun();
                break;
            case R.id.run_chrono_end_button:
                // Listeners are removed first, so whatever pauseRun reports no longer reaches this
                // or any other registered screen; the cast below needs the host activity to be
                // MainActivity.
                SessionModel.getInstance().removeAllListeners();
                SessionModel.getInstance().pauseRun();
                ((MainActivity) getActivity()).stopLocationRequest();
                // With no callback set, ending still pauses the run and stops location, and
                // nothing else happens here.
                if (mEndRunCallback != null) {
                    mEndRunCallback.endRun();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRunChange() {
        //start animation
        if (SessionModel.getInstance().isRunStarted() != mIsRunStarted) {
            mIsRunStarted = SessionModel.getInstance().isRunStarted();
            mPlayButton.setImageResource(SessionModel.getInstance().isRunStarted() ? R.drawable.run_chrono_play : R.drawable.run_chrono_pause);
            // Both drawables must be AnimationDrawable or this cast throws; setOneShot stops the
            // animation from looping.
            AnimationDrawable anim = (AnimationDrawable) mPlayButton.getDrawable();
            anim.setOneShot(true);
            anim.start();
        }
        //get time
        int time = SessionModel.getInstance().getRunTime();
        //update texts
        mMinutes.setText(BrirefenApp.getAppContext().getResources().getString(R.string.run_chrono_time, (int) Math.floor(time / 60)));
        mSeconds.setText(BrirefenApp.getAppContext().getResources().getString(R.string.run_chrono_time, time % 60));
        // Distance is divided by 1000 before formatting, so 2500 is shown as 2.5.
        mDistance.setText(Html.fromHtml(BrirefenApp.getAppContext().getResources().getString(R.string.run_chrono_distance, SessionModel.getInstance().getRunDistance() / 1000)));
        mCalories.setText(Html.fromHtml(BrirefenApp.getAppContext().getResources().getString(R.string.run_chrono_calories, SessionModel.getInstance().getRunCalories())));
    }

    @Override
    public void onLocationChange(Location location) {

    }

    @Override
    public void onLock(boolean locked) {
        // Only the end button is disabled here; the play button stays enabled, but onClick ignores
        // it while locked.
        mEndButton.setEnabled(!locked);
    }

    /**
     * store end run callback
     *
     * @param endRunCallback end run callback
     */
    public void setEndRunCallback(SessionRunFragment.EndRunCallback endRunCallback) {
        // Must be set before the end button is pressed for the previous screen to be told that the
        // run ended.
        mEndRunCallback = endRunCallback;
    }
}
