package com.brirefen.app.services;

import android.os.SystemClock;

/**
 * Elapsed run time in milliseconds that grows only while started; pause keeps what has been
 * counted and reset brings it back to 0.
 */
public class Stopwatch {

    private long mStartTime;
    private long mElapsedBefore;
    private boolean mRunning;

    public void start() {
        if (!mRunning) {
            mStartTime = SystemClock.elapsedRealtime();
            mRunning = true;
        }
    }

    public void pause() {
        if (mRunning) {
            mElapsedBefore += SystemClock.elapsedRealtime() - mStartTime;
            mRunning = false;
        }
    }

    public void reset() {
        mElapsedBefore = 0;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public long getElapsedTime() {
        return mRunning ? mElapsedBefore + SystemClock.elapsedRealtime() - mStartTime : mElapsedBefore;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
