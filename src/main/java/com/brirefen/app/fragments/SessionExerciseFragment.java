/*
 * Shows the exercises of one warmup or stretch item one at a time. onResume reads the session
 * part, item id and resume position from SessionModel and starts a CursorLoader for that item.
 * onLoadFinished turns the rows into SessionExercise objects and calls showNextExercise, which
 * steps mCount forward and fills the title, texts, preview image and video. The next button walks
 * through the list, and after the last exercise nextSessionTime leaves the screen; the skip button
 * leaves at once. onPause stores the position back and destroys the loader.
 */
package com.brirefen.app.fragments;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionExercise;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.widgets.FontButton;
import com.brirefen.app.widgets.FontTextView;

import java.util.ArrayList;

public class SessionExerciseFragment extends ActionBarFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "SessionExerciseFragment";

	/**
	 * Column order matters: onLoadFinished reads indices 1 to 6 (title through exercise_id), and
	 * the qualified _id at index 0 is not read.
	 */
	private static final String[] PROJECTION = new String[] { "exercises._id", "title", "indications", "description", "image",
			"video", "exercise_id" };

	private VideoView mVideoView;
	private FontTextView mTitle, mDescription, mDetails;
	private FontButton mNextButton, mSkip;
	private ImageButton mPlayButton;
	private ImageView mPreview;
	private ArrayList<SessionExercise> mExercises;
	/**
	 * mCount is the index in mExercises of the exercise on screen; onResume sets it one below the
	 * target so that the first showNextExercise lands on it.
	 */
	private int mSessionPart, mItemId, mCount;

	@Override
	void initActionBar() {
		setMode(ACTIONBAR_MODE.EMPTY);
		setTitle(getString(R.string.session_title, UserModel.getInstance().getUser().getLevel()));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_session_exercise, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitle = (FontTextView) view.findViewById(R.id.session_exercise_title);
		mDetails = (FontTextView) view.findViewById(R.id.session_exercise_details);
		mDescription = (FontTextView) view.findViewById(R.id.session_exercise_description);
		mVideoView = (VideoView) view.findViewById(R.id.session_exercise_video);
		mVideoView.setOnClickListener(this);
		mPreview = (ImageView) view.findViewById(R.id.session_exercise_video_preview);
		mPlayButton = (ImageButton) view.findViewById(R.id.session_exercise_video_play_button);
		mPlayButton.setOnClickListener(this);
		mNextButton = (FontButton) view.findViewById(R.id.session_exercise_next_button);
		mNextButton.setOnClickListener(this);
		mSkip = (FontButton) view.findViewById(R.id.session_exercise_skip_button);
		mSkip.setOnClickListener(this);
		mExercises = new ArrayList<SessionExercise>();
	}

	@Override
	public void onResume() {
		super.onResume();

		switch (SessionModel.getInstance().getSessionPart()) {
			case SessionModel.SESSION_PART_WARMUP:
				StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_WARMUP_EXERCISE, UserModel.getInstance().getUser().getLevel()));
				break;
			case SessionModel.SESSION_PART_STRETCH:
				StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_STRETCH_EXERCISE, UserModel.getInstance().getUser().getLevel()));
				break;
		}

		// Clears the previous exercise's text so nothing old shows while the loader runs.
		mTitle.setText("");
		mDescription.setText("");
		mDetails.setText("");
		mSessionPart = SessionModel.getInstance().getSessionPart();
		mItemId = SessionModel.getInstance().getSessionItemId();
		toggleButtons();
		mExercises.clear();
		// Set one below the stored index because onLoadFinished advances it once: a stored 2 gives
		// mCount 1, and the first showNextExercise shows mExercises.get(2).
		mCount = SessionModel.getInstance().getCurrentExercise() - 1;
		// Warmup and stretch use different loader ids, and onPause destroys the one in use, so
		// initLoader here builds a new loader with the current mItemId instead of reusing an old
		// one.
		final int id = (mSessionPart == SessionModel.SESSION_PART_WARMUP)? Constants.LOADER_SESSION_WARMUP_EXERCISE : Constants.LOADER_SESSION_STRETCH_EXERCISE;
		getLoaderManager().initLoader(id, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the index of the exercise on screen (the first while none is). With the -1 in
		// onResume, the same exercise is shown again after a resume.
		SessionModel.getInstance().setCurrentExercise(Math.max(0, mCount));
		final int id = (mSessionPart == SessionModel.SESSION_PART_WARMUP)? Constants.LOADER_SESSION_WARMUP_EXERCISE : Constants.LOADER_SESSION_STRETCH_EXERCISE;
		getLoaderManager().destroyLoader(id);
	}

	/**
	 * Sets the button labels from mCount and the list size. With three exercises and mCount 2,
	 * skip is hidden and next takes the same text as skip, because pressing next at that point
	 * calls nextSessionTime.
	 */
	private void toggleButtons() {
		mNextButton.setVisibility(View.VISIBLE);
		mSkip.setVisibility((mCount == mExercises.size() - 1)? View.GONE : View.VISIBLE);
		mNextButton.setText(R.string.session_exercise_next_button);
		if (mSessionPart == SessionModel.SESSION_PART_WARMUP) {
			mSkip.setText(R.string.session_exercise_skip_run_button);
			if (mCount >= mExercises.size() - 1) {
				mNextButton.setText(R.string.session_exercise_skip_run_button);
			}
		}
		else {
			mSkip.setText(R.string.session_exercise_skip_stretch_button);
			if (mCount >= mExercises.size() - 1) {
				mNextButton.setText(R.string.session_exercise_skip_stretch_button);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.session_exercise_video_play_button:
				mVideoView.start();
				mPlayButton.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the preview's layout space while the video
				// plays; the completion listener set in showNextExercise shows it again.
				mPreview.setVisibility(View.INVISIBLE);
				break;
			case R.id.session_exercise_next_button:
				// On the last exercise the next button acts like skip and leaves the part.
				if (mCount < mExercises.size() - 1) {
					showNextExercise();
				}
				else {
					nextSessionTime();
				}
				break;
			case R.id.session_exercise_skip_button:
				nextSessionTime();
				break;
		}
	}

	/**
	 * Warmup is followed by the run, so the part is advanced in SessionModel before returning to
	 * the session screen; a stretch part ends with the level-up state instead.
	 */
	private void nextSessionTime() {
		if (mSessionPart == SessionModel.SESSION_PART_WARMUP) {
			SessionModel.getInstance().setSessionPart(SessionModel.SESSION_PART_RUN);
			changeState(Constants.STATE_SESSION);
		}
		else {
			changeState(Constants.STATE_LEVEL_UP);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// mItemId must be set before initLoader, which onResume does. The selection keeps only
		// exercises whose foreign key matches that warmup or stretch item.
		return (id == Constants.LOADER_SESSION_WARMUP_EXERCISE)? new CursorLoader(getActivity(), WorkoutProvider.WARMUP_EXERCISES_URI, PROJECTION, "fk_warmup_id=?", new String[] { Integer.toString(mItemId) }, null) : new CursorLoader(getActivity(),
				WorkoutProvider.STRETCH_EXERCISES_URI, PROJECTION, "fk_stretch_id=?", new String[] { Integer.toString(mItemId) }, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// A null or empty cursor leaves the list empty and mCount unchanged, so nothing is shown.
		// Rows are appended, which relies on onResume having cleared mExercises.
		if (data != null && data.moveToFirst()) {
			while (!data.isAfterLast()) {
				final SessionExercise exercise = new SessionExercise();
				exercise.setTitle(data.getString(1));
				exercise.setIndications(data.getString(2));
				exercise.setDescription(data.getString(3));
				exercise.setImage(data.getString(4));
				exercise.setVideo(data.getString(5));
				exercise.setId(data.getString(6));
				mExercises.add(exercise);
				data.moveToNext();
			}
			showNextExercise();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}

	/**
	 * Advances mCount and fills the views for that exercise; past the end of the list only the
	 * buttons are updated.
	 */
	private void showNextExercise() {
		mCount++;
		if (mCount < mExercises.size()) {
			final SessionExercise exercise = mExercises.get(mCount);
			mPreview.setVisibility(View.VISIBLE);
			// Preview drawables are named after the exercise id, with '-' replaced by '_'
			final int res = getResources().getIdentifier(exercise.getId().replace("-", "_"), "drawable", getActivity().getPackageName());
			// getIdentifier returns 0 when no drawable matches, and in that case the preview keeps
			// its previous image.
			if (res > 0) {
				mPreview.setImageResource(res);
			}
			// Video is offered only while online. Offline, the play button is hidden and the video
			// view keeps its previous URI.
			if (NetworkUtils.isConnected()) {
				mVideoView.stopPlayback();
				mVideoView.setVideoURI(Uri.parse(exercise.getVideo()));
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer mp) {
						mPreview.setVisibility(View.VISIBLE);
						mPlayButton.setVisibility(View.VISIBLE);
					}
				});
				mPlayButton.setVisibility(View.VISIBLE);
			}
			else {
				mPlayButton.setVisibility(View.GONE);
			}
			mTitle.setText(exercise.getTitle());
			// Indications and description hold HTML and are rendered as styled text.
			mDetails.setText(Html.fromHtml(exercise.getIndications()));
			mDescription.setText(Html.fromHtml(exercise.getDescription()));
		}
		// Runs even past the end of the list so the labels match the new mCount.
		toggleButtons();
	}
}
