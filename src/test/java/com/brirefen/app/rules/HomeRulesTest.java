/*
 * Checks the home screen's advice rotation and its greeting text. Each test starts from a fresh
 * process with a signed-in profile of a given gender. History rows are inserted through the
 * content provider and session values are set on the SessionModel singleton. The home screen is
 * then reopened from the drawer so it picks the text again. The greeting depends on gender when
 * there is no session, on the run's asked and done durations and feeling after a session, and on a
 * level row for the top level.
 */
package com.brirefen.app.rules;

import android.content.ContentValues;

import com.brirefen.app.AppHost;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.AdviceFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HomeFragment: the advice rotation and the choice of the home text. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    @Test
    public void advicesForEveryProgramTurnInOrderAndRestartOnReturn() throws Exception {
        MainActivity activity = launch("f");
        // The assertions imply three advices in a fixed order: two reloads reach the third, "Sleep
        // counts", and a third reload wraps back to the first.
        assertEquals("Start slowly", AppHost.text(activity, R.id.home_advice_text));
        AppHost.click(activity, R.id.home_reload);
        AppHost.click(activity, R.id.home_reload);
        assertEquals("Sleep counts", AppHost.text(activity, R.id.home_advice_text));
        AppHost.click(activity, R.id.home_advice_container); // the advice on screen opens
        assertTrue(AppHost.screen(activity) instanceof AdviceFragment);
        assertEquals("Sleep counts", AppHost.screen(activity).getArguments().getString(Constants.EXTRA_ADVICE_TITLE));
        activity.onBackPressed();
        AppHost.settle();
        // Coming back from the advice screen restarts the rotation at the first advice, not at the
        // one that was opened.
        assertEquals("Start slowly", AppHost.text(activity, R.id.home_advice_text));
        AppHost.click(activity, R.id.home_reload);
        AppHost.click(activity, R.id.home_reload);
        AppHost.click(activity, R.id.home_reload); // after the last one, the first again
        assertEquals("Start slowly", AppHost.text(activity, R.id.home_advice_text));
    }

    @Test
    public void homeTextFollowsGenderThenTheLastSession() throws Exception {
        MainActivity activity = launch("m");
        assertEquals(activity.getString(R.string.home_text_first_launch_male), AppHost.text(activity, R.id.home_text));
        UserModel.getInstance().getUser().gender = "f";
        // Type 3 with a weight is not counted as a session, so the first-launch text stays but now
        // follows the changed gender.
        history(3, "weight", 62); // a weight is no session
        assertEquals(activity.getString(R.string.home_text_first_launch_female), home(activity));
        // A type 1 row with a distance counts as a session, so the first-launch texts no longer
        // apply.
        history(1, "distance", 4000);
        assertEquals(activity.getString(R.string.home_text_no_session), home(activity));

        SessionModel.getInstance().setPartDuration(20); // the last run: 20 min asked, 21 done
        SessionModel.getInstance().setRunTime(21 * 60);
        SessionModel.getInstance().setRunFeeling(0.8f);
        // 21 × 60 = 1260 s done against 20 minutes asked, with feeling 0.8, gives the level-up
        // text. Lowering the feeling to 0.7 gives level-down.
        assertEquals(activity.getString(R.string.home_text_session_levelup), home(activity));
        SessionModel.getInstance().setRunFeeling(0.7f);
        assertEquals(activity.getString(R.string.home_text_session_leveldown), home(activity));
        SessionModel.getInstance().setRunFeeling(0.8f);
        SessionModel.getInstance().setPartDuration(21);
        // With 21 minutes asked and 21 done, feeling 0.8 is no longer enough and the text is
        // level-down.
        assertEquals(activity.getString(R.string.home_text_session_leveldown), home(activity));
        history(2, "level", 10);
        // A type 2 row with level 10 switches home to the top-level text, whatever the last run
        // was.
        assertEquals(activity.getString(R.string.home_text_max_level), home(activity));
    }

    //================================================================================
    // Host and setup helpers
    //================================================================================

    /** A history row, as a run, a level change or a weight leaves it. */
    private static void history(int type, String column, int value) {
        // Only type and the one named column are set; all other columns of the row are left out.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put(column, value);
        BrirefenApp.getAppContext().getContentResolver().insert(WorkoutProvider.HISTO_URI, values);
    }

    /** Home shown again from the drawer; its text. */
    private static String home(MainActivity activity) {
        // Opening home again from the drawer rebuilds it, so its text reflects the rows and values
        // just changed.
        AppHost.click(activity, R.id.drawer_home);
        return AppHost.text(activity, R.id.home_text);
    }

    /** A signed-in user with a full profile and no history, at home. */
    private static MainActivity launch(String gender) throws IOException {
        // The fresh process must come before the account, or the new profile would be wiped.
        AppHost.freshProcess(); // no user left by an earlier test
        AppHost.account(gender, 1);
        return AppHost.launch();
    }

}
