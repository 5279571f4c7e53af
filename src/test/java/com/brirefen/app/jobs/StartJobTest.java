package com.brirefen.app.jobs;

import android.database.Cursor;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.DispatchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 1: the first start loads the bundled data and reaches the pre-signup carousel. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartLoadsDataThenShowsCarousel() {
        MainActivity activity = AppHost.launch();

        assertTrue(AppHost.screen(activity) instanceof DispatchFragment);
        try (Cursor programs = activity.getContentResolver().query(WorkoutProvider.PROGRAMS_URI, null, null, null, null)) {
            assertTrue(programs.getCount() >= 2);
        }
    }
}
