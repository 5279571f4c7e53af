/*
 * Requests a screen change by sending a local broadcast through LocalBroadcastManager. The intent
 * carries the target state name and, when given, a Bundle of parameters.
 */
package com.brirefen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import com.brirefen.app.models.Constants;

public abstract class BasicFragment extends Fragment {

    protected void changeState(String state){
        changeState(state, null);
    }
    protected void changeState(String state, Bundle params) {
        Intent stateIntent = new Intent(Constants.ACTION_CHANGE_STATE);
        stateIntent.putExtra(Constants.EXTRA_STATE, state);
        if(params != null) {
            stateIntent.putExtra(Constants.EXTRA_STATE_PARAMS, params);
        }
        // getActivity must be non-null here, so call this only while the fragment is attached.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(stateIntent);
    }

}
