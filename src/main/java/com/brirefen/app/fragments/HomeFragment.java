/*
 * Runs the home screen, which shows today's date, a greeting, the user's level with an animated
 * bar, a rotating advice card and a status message. onResume fetches the advice list over Retrofit
 * the first time, or replays the cached list, and starts a CursorLoader over the history table.
 * onLoadFinished finds the latest level entry and counts workouts, then saves the level, animates
 * the bar and picks the message. onPause cancels the pending request and destroys the loader, so
 * each resume runs the query again. Clicks start a session, open the shown advice, or move to the
 * next one.
 */
package com.brirefen.app.fragments;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.database.tables.HistoryItems;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.advice.Advice;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.uis.GradientProgressBar;
import com.brirefen.app.widgets.FontTextView;
import com.brirefen.app.widgets.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends ActionBarFragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<Cursor>, Callback<List<Advice>> {
  public static final String TAG = "HomeFragment";
  private PhotoView mAdviceImage;
  private GradientProgressBar mProgress;
  private FontTextView mLevel;
  private FontTextView mAdviceTitle;
  /**
   * Index of the advice on screen. It is set to -1 before a fresh display, so the increment in
   * displayNextAdvice lands on 0.
   */
  private int mCount;
  /**
   * Null until the first successful response, then kept across pause and resume, so later resumes
   * reuse it without fetching again. It holds only advices whose profil is null.
   */
  private List<Advice> mAdvices;
  /**
   * Pending advice request; onPause cancels it.
   */
  private Call<List<Advice>> mGetAdvices;
  private FontTextView mHomeText;

  @Override void initActionBar() {
    setMode(ActionBarFragment.ACTIONBAR_MODE.DRAWER);
    setTitle(R.string.home_title);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_home, container, false);
  }

  /**
   * onLoadFinished reads columns by position (1 type, 2 level, 3 created_at), so the order here
   * must not change.
   */
  private String PROJECTION[] = new String[] {
      "_id", "type", "level",
      "created_at"
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.home_date), Locale.getDefault());
    String currentDateandTime = sdf.format(new Date());
    FontTextView date = (FontTextView) view.findViewById(R.id.home_date);
    date.setText(currentDateandTime);

    FontTextView hello = (FontTextView) view.findViewById(R.id.home_hello);
    // Needs a user already loaded in UserModel, since its first name is read directly.
    hello.setText(getString(R.string.home_hello, UserModel.getInstance().getUser().firstname));

    mHomeText = (FontTextView) view.findViewById(R.id.home_text);

    mProgress = (GradientProgressBar) view.findViewById(R.id.home_level_progress);
    // Starts empty so the animation in onLoadFinished grows from 0.
    mProgress.setProgress(0);
    mLevel = (FontTextView) view.findViewById(R.id.home_level);

    mAdviceImage = (PhotoView) view.findViewById(R.id.home_advice_image);
    mAdviceTitle = (FontTextView) view.findViewById(R.id.home_advice_text);

    view.findViewById(R.id.home_advice_container).setOnClickListener(this);
    view.findViewById(R.id.home_start).setOnClickListener(this);
    view.findViewById(R.id.home_reload).setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.home_start:
        SessionModel.getInstance().setSessionPart(SessionModel.SESSION_PART_WARMUP);
        // The warmup part is set first on both paths. Users at level 1 or below on API 17+ go
        // through the intro state before the session.
        if (UserModel.getInstance().getUser().getLevel() <= 1 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          changeState(Constants.STATE_INTRO_SESSION);
        } else {
          changeState(Constants.STATE_SESSION);
        }
        break;
      case R.id.home_advice_container:
        // Opens the advice currently shown, since mCount points at it after displayNextAdvice. The
        // advice's fields travel as arguments to the advice state.
        if (mAdvices != null && mAdvices.size() > 0) {
          Advice advice = mAdvices.get(mCount);
          Bundle args = new Bundle();
          args.putInt(Constants.EXTRA_ADVICE_ID, advice.id);
          args.putString(Constants.EXTRA_ADVICE_TITLE, advice.title);
          args.putString(Constants.EXTRA_ADVICE_SUMMARY, advice.summary);
          args.putString(Constants.EXTRA_ADVICE_IMAGE_URL, advice.media.url);
          args.putString(Constants.EXTRA_ADVICE_URL, advice.adviceUrl);
          changeState(Constants.STATE_ADVICE, args);
        }
        break;
      case R.id.home_reload:
        // Taps before any advice list has arrived are ignored.
        if (mAdvices != null) {
          displayNextAdvice();
        }
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    StatsManager.getInstance().sendScreenView(StatsManager.PAGE_HOME);

    // Placeholder shown until the loader reports the real level.
    mLevel.setText("1");
    if (mAdvices == null) {
      mGetAdvices = BrirefenApi.getService().getAdvices();
      mGetAdvices.enqueue(this);
    } else {
      // A later resume restarts the rotation at the first cached advice.
      mCount = -1;
      displayNextAdvice();
    }
    // Paired with destroyLoader in onPause, so the history is read again and the text is
    // recomputed on every resume.
    getLoaderManager().initLoader(Constants.LOADER_HOME, null, this);
  }

  @Override public void onPause() {
    super.onPause();
    if (mGetAdvices != null) {
      mGetAdvices.cancel();
    }
    getLoaderManager().destroyLoader(Constants.LOADER_HOME);
  }

  /**
   * Steps forward and wraps around. With 3 advices, mCount goes 2 → 3 → 0. An empty list changes
   * nothing. A malformed image URL only prints a stack trace, and the title is still set.
   */
  private void displayNextAdvice() {
    if (mAdvices.size() >= 1) {
      mCount++;
      if (mCount >= mAdvices.size()) mCount = 0;
      Advice advice = mAdvices.get(mCount);
      try {
        mAdviceImage.setImageURL(new URL(advice.media.url), true, null);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      mAdviceTitle.setText(advice.title);
    }
  }

  /**
   * Rebuilds the list in place, or creates it, from advices whose profil is null, then shows the
   * first one. A non-success response goes to onFailure.
   */
  @Override public void onResponse(Call<List<Advice>> call, Response<List<Advice>> response) {
    if (response.isSuccess()) {
      if (mAdvices != null) {
        mAdvices.clear();
      } else {
        mAdvices = new ArrayList<>();
      }

      List<Advice> advices = response.body();
      for (Advice advice : advices) {
        if (advice.profil == null) mAdvices.add(advice);
      }

      mCount = -1;
      displayNextAdvice();
    } else {
      onFailure(null, null);
    }
  }

  /**
   * Failures, including a call cancelled in onPause, leave the advice card as it was. mAdvices
   * stays null, so the next resume fetches again.
   */
  @Override public void onFailure(Call<List<Advice>> call, Throwable t) {
  }

  /**
   * Loads every history row with no selection or sort order, so ordering is done in memory in
   * onLoadFinished.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity(), WorkoutProvider.HISTO_URI, PROJECTION, null, null,
        null);
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    Log.d(TAG, "levels : " + data.getCount());
    int workouts = 0;
    if (data.moveToFirst()) {
      // Holds only level entries, while session rows are just counted in workouts.
      ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
      while (!data.isAfterLast()) {
        int type = data.getInt(1);
        // type 2 marks a level change entry, type 1 a workout (type 3, a weight, is neither)
        if (type == HistoryItems.TYPE_LEVEL) {
          HistoryItem item = new HistoryItem();
          item.level = data.getInt(2);
          item.parseDate(data.getString(3));
          items.add(item);
        } else if (type == HistoryItems.TYPE_SESSION) workouts++;
        data.moveToNext();
      }

      // Sorts newest first by date, so index 0 is the most recent level change.
      Collections.sort(items, new Comparator<HistoryItem>() {
        @Override public int compare(HistoryItem lhs, HistoryItem rhs) {
          return rhs.date.compareTo(lhs.date);
        }
      });
      // With no level entries, the stored user level is kept as is.
      if (items.size() > 0) {
        int level = items.get(0).level;
        UserModel.getInstance().getUser().setLevel(level);
        PreferencesManager.getInstance().saveUser();
      }
    }
    Log.d(TAG, "user level : " + UserModel.getInstance().getUser().getLevel());
    mLevel.setText(String.valueOf(UserModel.getInstance().getUser().getLevel()));

    // The target is level/10, capped just below full: level 5 gives 0.5, and level 10 gives
    // 9.99/10 = 0.999.
    ObjectAnimator anim = ObjectAnimator.ofFloat(mProgress, "progress",
        0, Math.min(9.99f, UserModel.getInstance().getUser().getLevel()) / 10f);
    anim.setDuration(1500);
    anim.setStartDelay(800);
    // Above level 8 the curve is an ease-out, 1-(1-x)², which never passes 1. Otherwise it
    // overshoots and settles: at x=0.5 it gives 0.25·0.5+1 = 1.125, and at x=1 it gives 1.
    anim.setInterpolator(new TimeInterpolator() {
      @Override public float getInterpolation(float input) {
        if (UserModel.getInstance().getUser().getLevel() > 8) {
          return 1 - (1 - input) * (1 - input);
        } else {
          return (input - 1) * (input - 1) * (3 * (input - 1) + 2) + 1;
        }
      }
    });
    anim.start();

    // No workouts gets the first-launch text by gender ("m" or any other value). Otherwise the
    // text depends, in turn, on the session run time being zero, the level being 10, and then the
    // duration goal together with feeling above 0.7.
    if (workouts == 0) {
      if (UserModel.getInstance().getUser().gender.equals("m")) {
        mHomeText.setText(getString(R.string.home_text_first_launch_male));
      } else {
        mHomeText.setText(getString(R.string.home_text_first_launch_female));
      }
    } else {
      if (SessionModel.getInstance().getRunTime() == 0) {
        mHomeText.setText(getString(R.string.home_text_no_session));
      } else {
        if (UserModel.getInstance().getUser().getLevel() == 10) {
          mHomeText.setText(getString(R.string.home_text_max_level));
        } else {
          if (SessionModel.getInstance().isDurationGoalAchieved() &&
              SessionModel.getInstance().getRunFeeling() > .7f) {
            mHomeText.setText(getString(R.string.home_text_session_levelup));
          } else {
            mHomeText.setText(getString(R.string.home_text_session_leveldown));
          }
        }
      }
    }
  }

  /**
   * No cursor is kept past onLoadFinished, so there is nothing to release here.
   */
  @Override public void onLoaderReset(Loader<Cursor> loader) {

  }
}
