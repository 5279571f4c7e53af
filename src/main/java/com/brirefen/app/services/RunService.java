/*
 * Runs a stopwatch inside a bound service and, while it is started, sends its elapsed whole
 * seconds to the SessionModel singleton every 100 ms. Clients bind, get the instance through
 * LocalBinder.getService(), then call start, pause and reset. Start queues the first tick and each
 * tick queues the next, so the loop keeps going until pause removes the pending tick.
 */
package com.brirefen.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.brirefen.app.models.session.SessionModel;

public class RunService extends Service {
    /**
     * Tick period in milliseconds.
     */
    private static final long FREQ = 100;
    private static final int MSG_TICK = 10;
    private Stopwatch mStopwatch;

    private LocalBinder mBinder = new LocalBinder();

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mStopwatch = new Stopwatch();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public RunService getService() {
            return RunService.this;
        }
    }


    public void start() {
        mStopwatch.start();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TICK), FREQ);
    }

    public void pause() {
        mStopwatch.pause();
        mHandler.removeMessages(MSG_TICK);

    }

    public void reset() {
        // Only the stopwatch is reset; queued ticks stay, so a running loop keeps reporting what
        // the stopwatch gives from then on.
        mStopwatch.reset();
    }

    public long getElapsedTime() {
        return mStopwatch.getElapsedTime();
    }

    public boolean isStopwatchRunning() {
        return mStopwatch.isRunning();
    }

    /**
     * Handler() binds to the looper of the thread that builds the service, which for a service is
     * the main thread, so updateTimer and SessionModel.tick run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
            sendMessageDelayed(Message.obtain(this, MSG_TICK), FREQ);
        }
    };


    private void updateTimer() {
        long elapsedTime = mStopwatch.getElapsedTime(); // ms

        // Divides the millisecond count by SessionModel.SECOND and truncates, so partial units are
        // dropped.
        SessionModel.getInstance().tick((int)(elapsedTime / SessionModel.SECOND));
    }
}
