/*
 * Robolectric checks of the app's first start. One test launches normally, then expects the
 * dispatch screen and at least two rows in the programs table. The other recreates the activity
 * while the bundled data loads and lets the main thread settle until the splash screen is gone. It
 * then checks that the run cues were stored exactly once.
 */
package com.brirefen.app.jobs;

import android.database.Cursor;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.DispatchFragment;
import com.brirefen.app.fragments.SplashScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the first start loads the bundled data and reaches the pre-signup carousel. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartLoadsDataThenShowsCarousel() {
        MainActivity activity = AppHost.launch();

        assertTrue(AppHost.screen(activity) instanceof DispatchFragment);
        // try-with-resources closes the cursor even when the assertion inside fails.
        try (Cursor programs = activity.getContentResolver().query(WorkoutProvider.PROGRAMS_URI, null, null, null, null)) {
            assertTrue(programs.getCount() >= 2);
        }
    }

    @Test
    public void firstStartRecreatedWhileLoadingLoadsOnceThenShowsCarousel() {
        // The API and a fresh process are set up by hand here, since the activity is built
        // directly instead of through AppHost.launch.
        AppHost.startApi();
        AppHost.freshProcess();
        // Every media source gets the largest possible duration and no preparation delay, so no
        // sound started during loading finishes by itself during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // setup() takes the activity through create, start and resume, so loading is already under
        // way when the recreate below happens.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate(); // a configuration change (language, font size) while the data loads
        MainActivity activity = controller.get();
        // At most 100 settle rounds, so a splash screen that never leaves fails the assertion
        // below instead of hanging the test.
        for (int i = 0; i < 100 && AppHost.screen(activity) instanceof SplashScreenFragment; i++) {
            AppHost.settle();
        }

        assertTrue(AppHost.screen(activity) instanceof DispatchFragment);
        try (Cursor cues = activity.getContentResolver().query(WorkoutProvider.RUN_SOUNDS_URI, null, null, null, null)) {
            // If the recreated activity loaded the data a second time, the count would be higher
            // than 108.
            assertEquals(108, cues.getCount()); // the bundled programs' run cues, once
        }
    }
}
