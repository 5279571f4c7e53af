/*
 * Decides which screen follows the splash. It first reloads the local data if the stored data
 * version is below 11. The reload is a chain of three parsers, programs, then exercises, then
 * encouragements, where each parser's completion starts the next. The last one stores version 11
 * and calls onReady. With current data, onResume calls onReady at once. onReady goes to the
 * dispatch state by default and to home for a stored, retrievable user; after a reload it starts
 * UserDataService for that user instead and makes no state change.
 */
package com.brirefen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.brirefen.app.R;
import com.brirefen.app.commands.UserDataService;
import com.brirefen.app.commands.data.EncouragementParser;
import com.brirefen.app.commands.data.ExerciseParser;
import com.brirefen.app.commands.data.ProgramParser;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;

public class SplashScreenFragment extends ActionBarFragment {

    public static final String TAG = "SplashScreenFragment";

    private ExerciseParser mExerciseParser;
    /**
     * Set when this start had to parse data, so onReady starts the user data service instead of
     * going home.
     */
    private boolean mUpdateHisto;
    /**
     * Set once the parse chain has started; because the instance is retained, a resume during
     * parsing does not start a second chain.
     */
    private boolean mParsing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept through a configuration change, so the parse chain it runs ends on the screen shown.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // get data version
        final int version = PreferencesManager.getInstance().getDataVersion();
        mUpdateHisto = false;

        // have to parse the local data programs then exercises
        if(version < 11) {
            mUpdateHisto = true;
            // A kept instance that is parsing already starts no second chain.
            if(!mParsing) parsePrograms();
            mParsing = true;
        }
        else onReady();
    }

    private void parseExercises() {

        mExerciseParser = new ExerciseParser(getActivity());
        mExerciseParser.setOnCompleteListener(new ExerciseParser.OnCompleteListener() {
            @Override
            public void onComplete(boolean success) {

                // continue
                parseEncouragements();
            }
        });
        // Completion moves to the encouragement parser, the last step before onReady.
        mExerciseParser.execute();
    }

    private void parseEncouragements() {

        EncouragementParser mEncouragementParser = new EncouragementParser(getActivity());
        mEncouragementParser.setOnCompleteListener(new EncouragementParser.OnCompleteListener() {
            @Override
            public void onComplete(boolean success) {

                // Stored whatever the success flag says, so the chain runs once per version
                // change.
                PreferencesManager.getInstance().setDataVersion(11);
                onReady();
            }
        });
        mEncouragementParser.execute();
    }

    private void parsePrograms() {

        ProgramParser mProgramParser = new ProgramParser(getActivity());
        mProgramParser.setOnCompleteListener(new ProgramParser.OnCompleteListener() {
            @Override
            public void onComplete(boolean success) {

                // continue
                parseExercises();
            }
        });
        // First step of the chain; its completion starts the exercise parser.
        mProgramParser.execute();
    }

    @Override
    void initActionBar() {
    }

    public void onReady() {
        // The user left before the data was loaded: the next start goes on from the stored version.
        if(getActivity() == null) return;

        String nextState = Constants.STATE_DISPATCH;

        // A user counts as logged in with a stored email plus either a current Facebook access
        // token or a stored encoded password.
        if(!PreferencesManager.getInstance().getEmail().isEmpty() &&
            (AccessToken.getCurrentAccessToken() != null || !PreferencesManager.getInstance().getEncodedPassword().isEmpty())
            ) {
            // retrive user datas from local
            if(PreferencesManager.getInstance().retrieveUser()) {

                // check for histos
                if(mUpdateHisto) {

                    // start the user data service
                    nextState = "";
                    // nextState stays empty on this path, so the check below skips changeState and
                    // the service is started instead.
                    Intent histoServiceIntent = new Intent(getActivity(), UserDataService.class);
                    getActivity().startService(histoServiceIntent);
                }
                else {
                    nextState = Constants.STATE_HOME;
                }
            }
        }

        Log.d(TAG, nextState+" // "+PreferencesManager.getInstance().getEmail()+" // "+PreferencesManager.getInstance().retrieveUser());

        if(!nextState.isEmpty())
            changeState(nextState);
    }
}
