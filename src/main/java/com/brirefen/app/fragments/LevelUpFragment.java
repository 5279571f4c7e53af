/*
 * Runs the screen shown after a session. On resume it grades the run from the duration goal and
 * the feeling, computes the next level (up one, down one or the same), animates the bar and fills
 * the texts. Either button calls addSession, which goes home after a delay. First, a level change
 * chosen with the next button is stored by updateUser in memory, in the history table and in
 * preferences, then sent to the server. A static Handler with a weak reference carries the delayed
 * move home, and onPause cancels any pending server call.
 */
package com.brirefen.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.uis.GradientProgressBar;
import com.brirefen.app.utils.NetworkUtils;
import com.brirefen.app.widgets.FontButton;
import com.brirefen.app.widgets.FontTextView;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LevelUpFragment extends ActionBarFragment implements View.OnClickListener {
  public static final String TAG = "LevelUpFragment";

  /**
   * These values also index the levelup_titles and levelup_texts arrays. Index 3 of those arrays
   * is used when the level stays at 10.
   */
  public static final int EASY = 0;
  public static final int NORMAL = 1;
  public static final int HARD = 2;

  private GradientProgressBar mProgress;
  private FontTextView mTitle;
  private FontTextView mText;
  private FontTextView mLevel;
  private FontButton mNextButton;
  private FontButton mStayButton;
  private LevelupHandler mHandler;
  private ProgressBar mProgressBar;
  private ViewGroup mButtonContainer;
  private Call<Void> mUpdateLevel;
  /**
   * Computed in onResume and read by addSession and updateUser.
   */
  private int mNextLevel;
  /**
   * Set true by the next button and false by the stay button.
   */
  private boolean mNeedUpdateLevel;

  @Override void initActionBar() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_level_up, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mTitle = (FontTextView) view.findViewById(R.id.levelup_title);
    mText = (FontTextView) view.findViewById(R.id.levelup_text);
    mProgress = (GradientProgressBar) view.findViewById(R.id.levelup_progress);
    mLevel = (FontTextView) view.findViewById(R.id.levelup_level);
    mStayButton = (FontButton) view.findViewById(R.id.levelup_stay_button);
    mNextButton = (FontButton) view.findViewById(R.id.levelup_next_button);
    mStayButton.setOnClickListener(this);
    mNextButton.setOnClickListener(this);
    mProgressBar = (ProgressBar) view.findViewById(R.id.levelup_progress_bar);
    mButtonContainer = (ViewGroup) view.findViewById(R.id.levelup_button_container);
    mHandler = new LevelupHandler(this);
  }

  @Override public void onResume() {
    super.onResume();
    StatsManager.getInstance()
        .sendScreenView(String.format(StatsManager.PAGE_SESSION_END,
            UserModel.getInstance().getUser().getLevel()));

    int level = UserModel.getInstance().getUser().getLevel();
    int difficulty = NORMAL;
    float feeling = SessionModel.getInstance().getRunFeeling();
    // Goal met below level 10 with feeling above 0.7 gives EASY. Any other case with a met goal is
    // NORMAL. A missed goal, or level 10, above level 1 with feeling at or below 0.25 gives HARD.
    // For example, level 10, goal met and feeling 0.2 gives HARD.
    if (SessionModel.getInstance().isDurationGoalAchieved() && level < 10) {
      if (feeling > 0.7f) {
        difficulty = EASY;
      }
    } else {
      if (level > 1) {
        if (feeling <= 0.25f) {
          difficulty = HARD;
        }
      }
    }

    // For example, level 4 gives 5 when EASY, 3 when HARD and 4 when NORMAL.
    mNextLevel = difficulty == NORMAL ? level : difficulty == EASY ? level + 1 : level - 1;

    if (level != mNextLevel) {
      // The bar shows level/10. For 4 → 5 it jumps to 0.4, then animates to 0.5 after 1 s over 2 s
      // with an overshoot.
      mProgress.setProgress(level * 0.1f);
      Animator anim = ObjectAnimator.ofFloat(mProgress, "progress",
          level * 0.1f, mNextLevel * 0.1f);
      anim.setStartDelay(1000);
      anim.setDuration(2000);
      anim.setInterpolator(new OvershootInterpolator());
      anim.start();
    } else {
      mProgress.setProgress(mNextLevel * 0.1f);
    }

    // Staying at the current level is offered only when the level would rise.
    mStayButton.setVisibility(difficulty == EASY ? View.VISIBLE : View.GONE);
    mStayButton.setText(getString(R.string.levelup_stay_button, level));
    mNextButton.setEnabled(true);
    mNextButton.setText(difficulty == EASY ?
        getString(R.string.levelup_next_button, mNextLevel) : getString(R.string.levelup_next));

    String[] titles = getResources().getStringArray(R.array.levelup_titles);
    // Index 3 is used only for level 10 kept at 10. The arrays therefore need at least four
    // entries.
    String title = titles[level == 10 && mNextLevel == 10 ? 3 : difficulty];
    mTitle.setText(title);

    String[] texts = getResources().getStringArray(R.array.levelup_texts);
    String text = texts[level == 10 && mNextLevel == 10 ? 3 : difficulty];
    mText.setText(text);

    mLevel.setText(Integer.toString(mNextLevel));
    // Brings the buttons back and hides the spinner, undoing the state addSession leaves when the
    // user returns to this screen.
    mButtonContainer.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
  }

  @Override public void onPause() {
    super.onPause();
    if (mUpdateLevel != null) {
      mUpdateLevel.cancel();
      // Nulled so a later pause does not cancel a finished call.
      mUpdateLevel = null;
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.levelup_next_button:
        mNeedUpdateLevel = true;
        addSession();
        break;
      case R.id.levelup_stay_button:
        mNeedUpdateLevel = false;
        addSession();
        break;
    }
  }

  private void addSession() {
    mButtonContainer.setVisibility(View.INVISIBLE);
    mProgressBar.setVisibility(View.VISIBLE);
    // The server is contacted only when the level changes and the next button was used. Staying,
    // or pressing next on NORMAL, goes home after 500 ms.
    if (UserModel.getInstance().getUser().getLevel() != mNextLevel && mNeedUpdateLevel) {
      updateUser();
    } else {
      mHandler.sendMessageDelayed(mHandler.obtainMessage(LevelupHandler.MSG_HOME), 500);
    }
  }

  private void updateUser() {
    // The new level is set in memory, logged in history and saved before the network call, so it
    // stays changed locally even if the server update fails. On failure a toast is shown and the
    // screen stays, with its buttons back.
    UserModel.getInstance().getUser().setLevel(mNextLevel);
    ContentValues values = new ContentValues();
    // type 2 marks a level change entry
    values.put("type", HistoryItems.TYPE_LEVEL);
    values.put("level", UserModel.getInstance().getUser().getLevel());
    getActivity().getContentResolver().insert(WorkoutProvider.HISTO_URI, values);
    PreferencesManager.getInstance().saveUser();

    // With no connection the level stays changed only locally, and the screen goes home.
    if (NetworkUtils.isConnected()) {
      mUpdateLevel = BrirefenApi.getService().updateLevel(mNextLevel);
      mUpdateLevel.enqueue(new Callback<Void>() {
        @Override public void onResponse(Call<Void> call, Response<Void> response) {
          if (response.isSuccess()) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(LevelupHandler.MSG_HOME), 500);
          } else {
            // A null call skips the cancel check in onFailure, so an unsuccessful response shows
            // the toast.
            onFailure(null, null);
          }
        }

        @Override public void onFailure(Call<Void> call, Throwable t) {
          // A call cancelled by onPause: the screen is left, and onResume brings the buttons back.
          if (call != null && call.isCanceled()) return;
          Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
          mButtonContainer.setVisibility(View.VISIBLE);
          mProgressBar.setVisibility(View.GONE);
        }
      });
    } else {
      mHandler.sendMessageDelayed(mHandler.obtainMessage(LevelupHandler.MSG_HOME), 500);
    }

  }

  /**
   * Public so that LevelupHandler can trigger the move home.
   */
  public void nextState() {
    changeState(Constants.STATE_HOME);
  }

  /**
   * Static with a weak reference, so a delayed message does not hold the fragment. If the fragment
   * is gone, the message is dropped.
   */
  private static class LevelupHandler extends Handler {
    public static final int MSG_HOME = 10;
    private final WeakReference<LevelUpFragment> mWeakFragment;

    public LevelupHandler(LevelUpFragment fragment) {
      mWeakFragment = new WeakReference<>(fragment);
    }

    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == MSG_HOME) {
        LevelUpFragment frag = mWeakFragment.get();
        if (frag != null) {
          frag.nextState();
        }
      }
    }
  }
}
