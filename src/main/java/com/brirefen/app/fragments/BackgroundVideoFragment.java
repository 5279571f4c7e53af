/*
 * Plays a looping intro video from the app assets, only on API levels above JELLY_BEAN_MR1. A
 * fresh video view is built and started on every resume and torn down on every pause, so no player
 * outlives the visible period. The fragment also registers with the BackgroundModel singleton,
 * whose play and pause callbacks act on the current view whenever one exists.
 */
package com.brirefen.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brirefen.app.R;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.uis.TextureVideoView;

import java.io.IOException;

public class BackgroundVideoFragment extends Fragment implements BackgroundModel.OnBackgroundStateListener {

    public static final String TAG = "BackgroundVideo";

    private RelativeLayout mVideoContainer;

    private TextureVideoView mTextureVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_background_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoContainer = (RelativeLayout) view.findViewById(R.id.background_video_container);
        BackgroundModel.getInstance().setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Log.d(TAG, "mTextureVideoView : " + mTextureVideoView);
                // Clears any view left in the container, so only one video view is attached at a
                // time.
                mVideoContainer.removeAllViews();
                mTextureVideoView = new TextureVideoView(getActivity());
                mVideoContainer.addView(mTextureVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // If the asset cannot be opened, the IOException is logged and the new view stays
                // attached with no source.
                mTextureVideoView.setDataSource(getActivity().getAssets().openFd("videos/" + "video-intro.mp4"));
                mTextureVideoView.play();
                mTextureVideoView.setLooping(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPause() {

        Log.d(TAG, "on pause : " + mTextureVideoView);
        // This is null when the version check skipped creation. On pause the player is stopped
        // before it is removed, and the field is cleared so the listener callbacks do nothing
        // until the next resume.
        if (mTextureVideoView != null) {
            mTextureVideoView.stop();
            mVideoContainer.removeAllViews();
            mTextureVideoView = null;
        }

        super.onPause();

    }

    //BACKGROUND
    @Override
    public void onVideoPlay() {
        if (mTextureVideoView != null) {
            mTextureVideoView.play();
        }
    }

    @Override
    public void onVideoPause() {
        if (mTextureVideoView != null) {
            mTextureVideoView.pause();
        }
    }
}
