/*
 * Exercises SessionModel and the session screens of MainActivity under Robolectric, moving time
 * forward by idling the main looper. Some tests call SessionModel directly after
 * AppHost.freshProcess(). The others launch the app, set the user through user(), open a state
 * with AppHost.show() and press its buttons. Media players are watched through ShadowMediaPlayer
 * to read which cue started at which run time, and close() shuts the app after each test.
 */
package com.brirefen.app.rules;

import android.content.ContentValues;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.DispatchFragment;
import com.brirefen.app.fragments.HomeFragment;
import com.brirefen.app.fragments.SessionRunFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules a session rests on: the run's counting (also when started before its service answers), the level-up rule at levels 1 and 10, the run's cues, the run kept across a pause. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * The path of the user's recording; players are matched against it to name that clip.
     */
    private static final String RECORDING = "/sdcard/Music/mine.3gp";

    /** The app is closed after each test, so its screens and loaders answer nothing in the next one. */
    @After
    public void close() {
        AppHost.close();
    }

    /** A beginner of 60 kg at this level, as the profile leaves the user. */
    private static void user(int level) {
        User user = UserModel.getInstance().getUser();
        user.weight = 60;
        user.profil.programApiId = 1;
        user.setLevel(level);
    }

    /** The run screen opened from its summary, and the run started. */
    private static void startRun(MainActivity a) {
        SessionModel.getInstance().setSessionPart(1);
        AppHost.show(Constants.STATE_SESSION);
        a.findViewById(R.id.session_start_button).performClick();
        AppHost.settle();
        assertTrue(AppHost.screen(a) instanceof SessionRunFragment);
        // Play starts the chronometer, and idling runs the work it posted.
        a.findViewById(R.id.run_chrono_play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int s) {
        // Moves the main looper's clock forward by s seconds and runs every task due in that time,
        // so timers posted by the run fire as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void runCountsDistanceOnlyWhileRunningTimeOnlyGrowsGoalIsMoreThanTheDuration() {
        AppHost.freshProcess();
        user(2);
        SessionModel run = SessionModel.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        run.resetRun();
        // Four locations, each 0.01 degree of latitude apart.
        Location a = fix(48.85, 2.35), b = fix(48.86, 2.35), c = fix(48.87, 2.35), d = fix(48.88, 2.35);
        // Location a, set before resuming, is only a starting point. Location c, set while paused,
        // starts the second counted leg.
        run.setLastLocation(a);
        run.resumeRun();
        run.setLastLocation(b);
        run.pauseRun();
        run.setLastLocation(c);
        run.resumeRun();
        run.setLastLocation(d);
        // Only legs that end while running count, a→b and c→d, and the route holds just their
        // ends, b and d.
        assertEquals(a.distanceTo(b) + c.distanceTo(d), run.getRunDistance(), 0.01);
        assertEquals(Arrays.asList(b, d), run.getLocations());
        assertEquals(133, run.getRunCalories());
        // setRunDistance does not change the counted distance.
        run.setRunDistance(10);
        assertEquals(a.distanceTo(b) + c.distanceTo(d), run.getRunDistance(), 0.01);

        run.setRunTime(600);
        // Run time only grows, so 30 after 600 is ignored.
        run.setRunTime(30);
        assertEquals(600, run.getRunTime());
        run.setPartDuration(10);
        // With a part duration of 10, a run time of 600 does not reach the goal and 601 does, so
        // the goal needs more than 600.
        assertFalse(run.isDurationGoalAchieved());
        run.setRunTime(601);
        assertTrue(run.isDurationGoalAchieved());
    }

    @Test
    public void runStartedBeforeItsServiceIsBoundCountsOnceBound() {
        AppHost.freshProcess();
        // toggleRun comes before the bound service answers; three seconds of looper time later,
        // the run must be started and counting.
        SessionModel run = SessionModel.getInstance(); // binds the service, which answers later
        run.toggleRun();
        seconds(3);
        assertTrue(run.isRunStarted());
        assertTrue(String.valueOf(run.getRunTime()), run.getRunTime() >= 2);
    }

    private static void levelUp(int level, boolean goal, float feeling) {
        user(level);
        SessionModel.getInstance().resetRun();
        SessionModel.getInstance().setPartDuration(10);
        // A run time of 601 meets the duration goal and 600 misses it, as the first test shows.
        SessionModel.getInstance().setRunTime(goal ? 601 : 600);
        SessionModel.getInstance().setRunFeeling(feeling);
        AppHost.show(Constants.STATE_LEVEL_UP);
    }

    @Test
    public void levelUpStaysWithinOneToTen() {
        MainActivity a = AppHost.launch();
        String[] titles = a.getResources().getStringArray(R.array.levelup_titles);

        // At level 1, a missed goal keeps level 1 and hides the stay button.
        levelUp(1, false, 0.1f);
        assertEquals("1", AppHost.text(a, R.id.levelup_level));
        assertEquals(titles[1], AppHost.text(a, R.id.levelup_title));
        assertEquals(View.GONE, a.findViewById(R.id.levelup_stay_button).getVisibility());

        // A met goal with a high feeling offers level 2, plus a way to stay at 1.
        levelUp(1, true, 0.9f);
        assertEquals("2", AppHost.text(a, R.id.levelup_level));
        assertEquals(titles[0], AppHost.text(a, R.id.levelup_title));
        assertEquals("Stay at level 1", AppHost.text(a, R.id.levelup_stay_button));
        // staying keeps the level and writes no level change
        a.findViewById(R.id.levelup_stay_button).performClick();
        seconds(1);
        AppHost.settle();
        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        assertEquals(1, UserModel.getInstance().getUser().getLevel());
        // Type 2 history rows are level changes, so staying must write none.
        assertEquals(0, a.getContentResolver().query(WorkoutProvider.HISTO_URI, null, "type=2", null, null).getCount());

        // At 10, a met goal cannot go higher, so the level stays 10 and the stay button is hidden.
        levelUp(10, true, 0.9f);
        assertEquals("10", AppHost.text(a, R.id.levelup_level));
        assertEquals(titles[3], AppHost.text(a, R.id.levelup_title));
        assertEquals(View.GONE, a.findViewById(R.id.levelup_stay_button).getVisibility());

        // A missed goal at level 10 steps down to 9.
        levelUp(10, false, 0.1f);
        assertEquals("9", AppHost.text(a, R.id.levelup_level));
        assertEquals(titles[2], AppHost.text(a, R.id.levelup_title));
        // the API refuses the change (no account here): the buttons come back
        AppHost.click(a, R.id.levelup_next_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.levelup_button_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.levelup_progress_bar).getVisibility());
        // left while the change is sent: no error on the screen left behind
        levelUp(10, false, 0.1f);
        // Clicked and left at once, before the request finishes; the test passes if settling
        // throws nothing.
        a.findViewById(R.id.levelup_next_button).performClick();
        a.onBackPressed();
        AppHost.settle();
    }

    @Test
    public void ratingLeftWhileTheRunIsSentShowsNoErrorThere() {
        MainActivity a = AppHost.launch();
        user(2);
        AppHost.show(Constants.STATE_RUN_RATING);
        a.findViewById(R.id.run_rating_next).performClick();
        a.onBackPressed();
        AppHost.settle();
        // Leaving the rating screen while the run is sent ends on DispatchFragment.
        assertTrue(AppHost.screen(a) instanceof DispatchFragment);
    }

    @Test
    public void runPutsOneEncouragementInEachGapOverAMinuteAndPlaysCuesInTimecodeOrder() {
        MainActivity a = AppHost.launch();
        user(2);
        // encouragements on, two of them active: a bundled one (1 s) and the user's 10 s recording
        PreferencesManager.getInstance().setEncouragementEnabled(true);
        ContentValues off = new ContentValues();
        off.put("active", 0);
        // Turns off every encouragement except enc_breathe, leaving it and the inserted recording
        // as the only active ones.
        a.getContentResolver().update(WorkoutProvider.ENCOURAGEMENTS_URI, off, "path<>?", new String[]{"enc_breathe"});
        ContentValues mine = new ContentValues();
        mine.put("type", 0);
        mine.put("title", "Mine");
        mine.put("path", RECORDING);
        mine.put("duration", 10);
        mine.put("active", 1);
        a.getContentResolver().insert(WorkoutProvider.ENCOURAGEMENTS_URI, mine);
        List<Object[]> players = new ArrayList<>();
        // Each created player is stored with the run time at its creation, so each cue is stamped
        // with the second it was set up.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(new Object[]{shadow, SessionModel.getInstance().getRunTime()}));

        startRun(a);
        // 730 s passes the last cue at 720.
        seconds(730);
        StringBuilder played = new StringBuilder();
        for (Object[] p : players) {
            ShadowMediaPlayer shadow = (ShadowMediaPlayer) p[0];
            // Bundled cues are named by their resource entry and the recording by its data source;
            // other players are skipped.
            String name = shadow.getSourceResId() != 0 ? a.getResources().getResourceEntryName(shadow.getSourceResId())
                    : DataSource.toDataSource(RECORDING).equals(shadow.getDataSource()) ? "mine" : null;
            if (name != null) {
                played.append(name).append('@').append(p[1]).append(' ');
            }
        }
        // level 2 cues at 0, 240, 300, 480, 540, 660, 720: gaps of 240, 180 and 120 s take one each while they last
        String end = "run_walk@480 run_run@540 run_last_minute@660 run_end@720 ";
        // Each clip is centred in its gap: the 10 s recording starts at 390 − 5 = 385 in the gap
        // 300..480, or at 120 − 5 = 115 in 0..240. The 1 s clip starts at 389 or 119. Either clip
        // may take the first gap, and the 120 s gap gets none once both are used.
        List<String> either = Arrays.asList(
                "run_start@0 enc_breathe@119 run_walk@240 run_run@300 mine@385 " + end,
                "run_start@0 mine@115 run_walk@240 run_run@300 enc_breathe@389 " + end);
        assertTrue(played.toString(), either.contains(played.toString()));
    }

    @Test
    public void runScreenAwayAndBackKeepsTheRunAsItWas() {
        MainActivity a = AppHost.launch();
        user(2);
        startRun(a);
        Location start = fix(48.85, 2.35), there = fix(48.86, 2.35);
        SessionModel.getInstance().setLastLocation(start);
        seconds(10);
        SessionModel.getInstance().setLastLocation(there);
        seconds(10);

        // running: saved as the screen goes, read back as it comes; the route and distance stay as they were
        AppHost.controller().pause().resume();
        seconds(1);
        assertTrue(SessionModel.getInstance().isRunStarted());
        assertEquals(Arrays.asList(start, there), SessionModel.getInstance().getLocations());
        assertEquals(start.distanceTo(there), SessionModel.getInstance().getRunDistance(), 0.01);

        // paused by the user: still paused when the screen comes back
        a.findViewById(R.id.run_chrono_play_button).performClick();
        // The time is read right after the pause, so any later growth would show.
        int time = SessionModel.getInstance().getRunTime();
        AppHost.controller().pause().resume();
        seconds(5);
        assertFalse(SessionModel.getInstance().isRunStarted());
        // Five more seconds pass and the time stays unchanged.
        assertEquals(time, SessionModel.getInstance().getRunTime());
    }
}
