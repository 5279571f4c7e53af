/*
 * Lazily created singleton that relays play and pause requests to at most one registered listener.
 * Callers get it through getInstance and register a listener; each later play or pause call goes
 * to that listener, or is dropped when none is set.
 */
package com.brirefen.app.models;

public class BackgroundModel {

    private static BackgroundModel sInstance;
    private OnBackgroundStateListener mListener;

    public static BackgroundModel getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundModel();
        }
        return sInstance;
    }

    private BackgroundModel() {
    }

    public void setListener(OnBackgroundStateListener mListener) {
        this.mListener = mListener;
    }

    // --------------------------------------------------

    public void play() {
        if (mListener != null) {
            mListener.onVideoPlay();
        }
    }

    public void pause() {
        if (mListener != null) {
            mListener.onVideoPause();
        }
    }

    // --------------------------------------------------

    public interface OnBackgroundStateListener {
        void onVideoPlay();

        void onVideoPause();
    }
}
