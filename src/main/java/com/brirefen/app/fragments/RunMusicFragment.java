/*
 * Shows one button on the first run page that opens the device's music player while the run goes
 * on. Each press records a session music event in StatsManager, then starts the platform's main
 * music activity in a new task. If no app handles that intent, a short toast says so instead of
 * crashing.
 */
package com.brirefen.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brirefen.app.R;
import com.brirefen.app.models.StatsManager;

/**
 * RunMusicFragment : first page of the run, opens the phone's music player without leaving the run
 */
public class RunMusicFragment extends BasicFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_run_music, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.run_music_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        StatsManager.getInstance().sendEvent(StatsManager.CATEGORY_SESSION, StatsManager.ACTION_MUSIC, "open");
        // The selector lets any app in the music category answer, rather than one named player.
        Intent music = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        music.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(music);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.run_music_none, Toast.LENGTH_SHORT).show();
        }
    }
}
