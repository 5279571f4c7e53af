/*
 * Shows one exercise: its title, an HTML description, a details line, a drawable preview and a
 * streamed video. The exercise id argument is appended to the exercises URI to load a single row.
 * onLoadFinished fills the text views from that row, resolves the preview drawable by name, and
 * prepares the video only when the network is connected. Tapping the play button starts the video
 * and hides the preview. Tapping the video pauses it, and a completion listener restores the
 * preview and the play button.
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
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.widgets.FontTextView;

/**
 * Preview, details and instructions of exercises.
 * Display preview and video if available.
 */
public class ExerciseFragment extends ActionBarFragment
    implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ExerciseFragment";

    /**
     * onLoadFinished reads by index in this order: 1 title, 2 description, 3 image name, 4 video
     * URI, 5 infos, 6 comment.
     */
    private static final String[] PROJECTION = {"_id",
	"title",
	"description",
	"image",
	"video",
	"infos",
	"comment",
	"exercise_id"};
    
    private FontTextView mTitle;
    private FontTextView mDetails;
    private FontTextView mDescription;
    private VideoView mVideoView;
    private ImageButton mPlayButton;
    // Preview in place of VideoView
    private ImageView mPreview;
    
    @Override
    void initActionBar() {
	setMode(ACTIONBAR_MODE.BACK);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_exercise, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	mTitle = (FontTextView) view.findViewById(R.id.exercise_title);
	mDetails = (FontTextView) view.findViewById(R.id.exercise_details);
	mDescription = (FontTextView) view.findViewById(R.id.exercise_description);
	mVideoView = (VideoView) view.findViewById(R.id.exercise_video);
	mVideoView.setOnClickListener(this);
	mPlayButton = (ImageButton) view.findViewById(R.id.exercise_video_play_button);
	mPlayButton.setOnClickListener(this);
	mPreview = (ImageView) view.findViewById(R.id.exercise_video_preview);
    }
    
    @Override
    public void onResume() {
	super.onResume();
	// A missing exercise id is reported as an empty string in the screen name.
	StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_EXERCISE, getArguments().getString(Constants.EXTRA_EXERCISE_ID, "")));
	// The text fields are cleared before initLoader, so they stay empty until a row is delivered.
	mTitle.setText("");
	mDescription.setText("");
	mDetails.setText("");
	getLoaderManager().initLoader(Constants.LOADER_EXERCISE, null, this);
    }
    
    /**
     * Used to change video state
     */
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	// Video can be paused with click event
	case R.id.exercise_video :
	    // Pausing shows the play button again so playback can be resumed; the preview stays
	    // hidden.
	    mVideoView.pause();
	    mPlayButton.setVisibility(View.VISIBLE);
	    break;
	case R.id.exercise_video_play_button :
	    mVideoView.start();
	    mPlayButton.setVisibility(View.GONE);
	    mPreview.setVisibility(View.GONE);
	    break;
	}
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	// Appends the exercise id as the last path segment of the exercises URI, so the provider is
	// asked for that single exercise; no selection is passed.
	return new CursorLoader(getActivity(),
		Uri.withAppendedPath(WorkoutProvider.EXERCISES_URI, getArguments().getString(Constants.EXTRA_EXERCISE_ID)), PROJECTION, null, null, null);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	// If the cursor is empty, every view keeps the cleared state set in onResume.
	if (data.moveToFirst()) {
	    mTitle.setText(data.getString(1));
	    mDescription.setText(Html.fromHtml(data.getString(2)));
	    String infos = data.getString(5);
	    String comment = data.getString(6);
	    // Builds the details line. For infos "3 sets" and comment "slow", the result is "3 sets |
	    // slow". With empty infos it is just "slow", and with an empty comment it is only the
	    // infos.
	    StringBuilder sb = new StringBuilder();
	    sb.append(infos);
	    if (!comment.isEmpty()) {
		if (!infos.isEmpty())
		    sb.append(" | ");
		sb.append(comment);
	    }
	    mDetails.setText(Html.fromHtml(sb.toString()));
	    
	    // Load preview in any case
	    mPreview.setVisibility(View.VISIBLE);
	    // Get drawable resource id from its name
	    int previewId = getResources()
		.getIdentifier(data.getString(3), "drawable", getActivity().getPackageName());
	    // getIdentifier returns 0 when no drawable has that name, so the previous image stays in
	    // place.
	    if (previewId != 0)
		mPreview.setImageResource(previewId);
	    // Load the video only if network is available
	    if (NetworkUtils.isConnected()) {
		// Stops any earlier playback before pointing the view at the new URI.
		mVideoView.stopPlayback();
		Uri uri = Uri.parse(data.getString(4));
		mVideoView.setVideoURI(uri);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {
			mPreview.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(View.VISIBLE);
		    }
		});
		// The play button is the only way to start playback, so it is shown only once a URI has
		// been set.
		mPlayButton.setVisibility(View.VISIBLE);
	    } else { // Prevent play action from User Interface's side
		// Offline, the button stays hidden and the preview is the only media shown.
		mPlayButton.setVisibility(View.GONE);
	    }
	}
    }
    
    /**
     * Nothing to release here, because no cursor is kept by this fragment.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
    
    /**
     * Create a new fragment with bundle arguments
     */
    public static ExerciseFragment newInstance(Bundle args) {
	ExerciseFragment f = new ExerciseFragment();
	f.setArguments(args);
	return f;
    }
}
