/*
 * Plays a bundled intro video when resumed and stops it when paused. When the video ends, or the
 * start button is pressed, playback stops and the app moves to the session state.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.uis.TextureVideoView;

import java.io.IOException;

public class IntroSessionFragment extends ActionBarFragment
    implements TextureVideoView.MediaPlayerListener {
  public static final String TAG = "IntroSessionFragment";
  private TextureVideoView mVideoView;

  /**
   * This screen sets no action bar mode or title.
   */
  @Override void initActionBar() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_intro_session, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mVideoView = (TextureVideoView) view.findViewById(R.id.intro_session_video);
    mVideoView.setListener(this);
    // The start button skips the video through the same path as a natural end.
    view.findViewById(R.id.intro_session_start).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onVideoEnd();
      }
    });
  }

  @Override public void onResume() {
    super.onResume();
    try {
      // The asset is reopened and played on every resume, so coming back restarts the video. If
      // opening fails, only a stack trace is printed, and the start button still leads on.
      mVideoView.setDataSource(getActivity().getAssets().openFd("videos/video-intro-seance.mp4"));
      mVideoView.play();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override public void onPause() {
    super.onPause();
    mVideoView.stop();
  }

  @Override public void onVideoPrepared() {

  }

  @Override public void onVideoEnd() {
    mVideoView.stop();
    changeState(Constants.STATE_SESSION);
  }
}
