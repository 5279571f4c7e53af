/*
 * Shows the overview of the current session part (warmup, run or stretch), which it reads from
 * SessionModel, and starts that part. onResume sets the title, highlights the progress steps and
 * starts a CursorLoader whose query depends on the part. onLoadFinished shows the first row's text
 * and duration and keeps its id. The start button hands that id to SessionModel and switches to
 * the run screen or the exercise screen. onPause destroys the loader so the next resume queries
 * again for whatever part is current then.
 */
package com.brirefen.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.uis.SlidingTabStrip;
import com.brirefen.app.widgets.FontTextView;

public class SessionFragment extends ActionBarFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	public static final String TAG = "SessionFragment";

	private FontTextView mTitle;
	private FontTextView mText;
	private FontTextView mDuration;
	private LinearLayout mButtonContainer;
	private int mSessionPart, mItemId;
	private SlidingTabStrip mStrip;

	@Override
	void initActionBar() {
		setMode(ACTIONBAR_MODE.DRAWER);
		setTitle(getString(R.string.session_title, UserModel.getInstance().getUser().getLevel()));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_session, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitle = (FontTextView) view.findViewById(R.id.session_title);
		mDuration = (FontTextView) view.findViewById(R.id.session_duration);
		mText = (FontTextView) view.findViewById(R.id.session_text);
		mButtonContainer = (LinearLayout) view.findViewById(R.id.session_button_container);
		mStrip = (SlidingTabStrip) view.findViewById(R.id.session_tab_strip);
		mStrip.setContainer(mButtonContainer);
		view.findViewById(R.id.session_start_button).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		switch (SessionModel.getInstance().getSessionPart()) {
			case SessionModel.SESSION_PART_WARMUP:
				StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_WARMUP, UserModel.getInstance().getUser().getLevel()));
				break;
			case SessionModel.SESSION_PART_RUN:
				StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_RUN, UserModel.getInstance().getUser().getLevel()));
				break;
			case SessionModel.SESSION_PART_STRETCH:
				StatsManager.getInstance().sendScreenView(String.format(StatsManager.PAGE_SESSION_STRETCH, UserModel.getInstance().getUser().getLevel()));
				break;
		}
		mSessionPart = SessionModel.getInstance().getSessionPart();
		// The part value doubles as an index into session_titles, so it must be within that
		// array's range.
		mTitle.setText(getResources().getStringArray(R.array.session_titles)[mSessionPart]);
		mDuration.setText("");
		mText.setText("");
		// Steps up to and including the current part are selected: for part index 1, children 0
		// and 1 are selected and the rest are not.
		for (int i = 0; i < mButtonContainer.getChildCount(); i++) {
			mButtonContainer.getChildAt(i).setSelected(i <= mSessionPart);
		}
		mStrip.setSelectedPosition(mSessionPart,0f);
		// mSessionPart must be set before this call, because onCreateLoader picks the URI and
		// columns from it.
		getLoaderManager().initLoader(Constants.LOADER_SESSION_ID, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Destroying the loader makes the next initLoader build a new one for the part that is
		// current then, instead of delivering the old part's cursor.
		getLoaderManager().destroyLoader(Constants.LOADER_SESSION_ID);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		CursorLoader loader = null;
		// A part outside the three cases leaves loader null.
		switch (mSessionPart) {
			case SessionModel.SESSION_PART_WARMUP:
				loader = new CursorLoader(getActivity(), WorkoutProvider.SESSION_WARMUP_URI, new String[] { "_id", "text" }, null, null, null);
				break;
			case SessionModel.SESSION_PART_RUN:
				loader = new CursorLoader(getActivity(), WorkoutProvider.SESSION_RUN_URI, new String[] { "_id", "text", "duration" }, null, null, null);
				break;
			case SessionModel.SESSION_PART_STRETCH:
				loader = new CursorLoader(getActivity(), WorkoutProvider.SESSION_STRETCH_URI, new String[] { "_id", "text", "duration" }, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		if ((data != null) && data.moveToFirst()) {
			// Only the first row is read; its _id becomes the item id that the start button passes
			// on.
			mItemId = data.getInt(0);
			mText.setText(data.getString(1));
			String duration = "";
			// Duration exists only for the parts after warmup, since column 2 is not in the warmup
			// projection. Only the run part's duration is stored in SessionModel.
			if (mSessionPart > SessionModel.SESSION_PART_WARMUP) {
				duration = getString(R.string.session_duration, data.getInt(2));
				if (mSessionPart == SessionModel.SESSION_PART_RUN) {
					SessionModel.getInstance().setPartDuration(data.getInt(2));
				}
			}
			mDuration.setText(duration);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}

	@Override
	public void onClick(final View v) {
		// The item id is stored before the state change so the next screen can query by it;
		// SessionExerciseFragment reads it back with getSessionItemId.
		SessionModel.getInstance().setSessionItemId(mItemId);
		if (mSessionPart == SessionModel.SESSION_PART_RUN) {
			SessionModel.getInstance().resetRun();
			changeState(Constants.STATE_SESSION_RUN);
		}
		else {
			changeState(Constants.STATE_SESSION_EXERCISE);
		}
	}
}
