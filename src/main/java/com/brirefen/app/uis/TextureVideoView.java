package com.brirefen.app.uis;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that plays a video with a MediaPlayer. The player is prepared as soon as a data
 * source is set, with or without a surface: the picture shows once the texture is available.
 * play() before the player is prepared starts it when it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "TextureVideoView";

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    private MediaPlayer mPlayer;
    private Surface mSurface;
    private MediaPlayerListener mListener;
    private boolean mPrepared, mPlayRequested, mLooping;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Replaces any current video with this one and prepares it. A source the player refuses is
     * logged and leaves the view without a video.
     */
    public void setDataSource(AssetFileDescriptor afd) {
        stop();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setLooping(mLooping);
        try {
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play video", e);
            mPlayer.release();
            mPlayer = null;
        }
        // The player keeps its own copy of the descriptor.
        try {
            afd.close();
        } catch (Exception e) {
            Log.w(TAG, "cannot close video descriptor", e);
        }
    }

    public void play() {
        mPlayRequested = true;
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public void pause() {
        mPlayRequested = false;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /** Stops and releases the player; play() does nothing until a new data source is set. */
    public void stop() {
        mPlayRequested = false;
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mPlayer != null) {
            mPlayer.setLooping(looping);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        mPrepared = true;
        if (mListener != null) {
            mListener.onVideoPrepared();
        }
        if (mPlayRequested) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mPlayer && mListener != null) {
            mListener.onVideoEnd();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
