/*
 * Entry screen for the encouragement feature. Each time it resumes it records in
 * PreferencesManager that encouragement was started, and its start button broadcasts a change to
 * the encouragement state.
 */
package com.brirefen.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirefen.app.R;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;

public class EncouragementStartFragment extends ActionBarFragment implements View.OnClickListener {

    public static final String TAG = "EncouragementStartFrag";

    @Override
    void initActionBar() {
        setMode(ACTIONBAR_MODE.DRAWER);
        setTitle(getString(R.string.encouragement_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encouragement_start, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.encouragement_start_button).setOnClickListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on every resume, not only the first, so the flag is set as soon as the screen
        // is shown.
        PreferencesManager.getInstance().setEncouragementStarted();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.encouragement_start_button :
                // Switches to the encouragement screen through the shared state broadcast. Other
                // ids are ignored.
                changeState(Constants.STATE_ENCOURAGEMENT);
                break;
        }

    }
}
