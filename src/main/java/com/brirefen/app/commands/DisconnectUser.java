/*
 * Signs the user out on a background thread: it logs out of the Facebook SDK, resets stored
 * preferences, deletes every row at the history URI through the content resolver, and resets the
 * in-memory user model. It then reports to an optional listener on the main thread.
 */
package com.brirefen.app.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.login.LoginManager;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;

public class DisconnectUser extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private OnDisconnectionListener mListener;

    public DisconnectUser(Context context){
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        LoginManager.getInstance().logOut();
        PreferencesManager.getInstance().reset();
        mContext.getContentResolver().delete(WorkoutProvider.HISTO_URI, null, null);
        UserModel.getInstance().reset();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        if(mListener != null){
            // doInBackground returns true on every path that completes, so the listener receives
            // true.
            mListener.onDisconnect(aBoolean);
        }
    }

    public void setOnDisconnectionListener(OnDisconnectionListener listener) {
        mListener = listener;
    }

    public interface OnDisconnectionListener {
        /**
         * Called on disconnection operation termined
         * @param success true if disconnected, false otherwise
         */
        void onDisconnect(boolean success);
    }
}
