/*
 * Plays one session from home through Robolectric. It covers the summary of each part, the warm-up
 * exercises, and the run with its chrono, cues, lock, pause and time in the background. It goes on
 * to the music and map pages, the rating with its upload and local save, and the level-up choice.
 * Each test builds home with home(program, level), and the run tests reach the run with toRun,
 * which also grants the location permission. Time moves only by the main looper's clock: tap and
 * seconds advance it step by step, and settle is avoided once the run ticks. AppHost.gps supplies
 * positions, mPlayers collects sounds for cues, the SessionModel and UserModel singletons are
 * inspected directly, and close ends the app after every test.
 */
package com.brirefen.app.jobs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brirefen.app.AppHost;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.HomeFragment;
import com.brirefen.app.fragments.LevelUpFragment;
import com.brirefen.app.fragments.RunMapFragment;
import com.brirefen.app.fragments.RunRatingFragment;
import com.brirefen.app.fragments.SessionExerciseFragment;
import com.brirefen.app.fragments.SessionFragment;
import com.brirefen.app.fragments.SessionRunFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.models.user.User;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-18: a session from home: its parts, the exercises, the run (chrono, music, map), its rating, the level up. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Filled by the create listener that the run test installs: each created player's shadow is
     * added in creation order, and a new test instance starts it empty.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    /** The app is closed after each test, so its screens and loaders answer nothing in the next one. */
    @After
    public void close() {
        AppHost.close();
    }

    /** The app started, then a user registered on the API stand-in signs in (program 1 beginner, 2 advanced): home. */
    private static MainActivity home(int program, int level) throws Exception {
        // The app is launched before the account is made, so the user is set up on the running app
        // and home is then shown through its state.
        MainActivity a = AppHost.launch();
        AppHost.account("f", program);
        User user = UserModel.getInstance().getUser();
        user.setLevel(level);
        // The level is set on the in-memory user and then saved, so the preferences hold it too.
        PreferencesManager.getInstance().saveUser();
        AppHost.show(Constants.STATE_HOME);
        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        return a;
    }

    /** From home to the run as a user goes (level above 1): start, warm-up skipped, run started; the user grants the location. */
    private static void toRun(MainActivity a) {
        AppHost.click(a, R.id.home_start);
        // The first start tap is on the warm-up summary and the second on the run summary; the
        // skip between them leaves the exercises.
        AppHost.click(a, R.id.session_start_button);
        AppHost.click(a, R.id.session_exercise_skip_button);
        AppHost.click(a, R.id.session_start_button);
        assertTrue(AppHost.screen(a) instanceof SessionRunFragment);
        // The run screen asks for location when it opens; the test grants what was asked, then
        // replies to the activity as the system would, with a one-entry granted result.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // settle lets the granted permission take effect before the run is started and begins
        // ticking.
        AppHost.settle();
    }

    /** A tap during a run: the run's ticks never let AppHost.settle see a quiet looper, so only what is due runs. */
    private static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int s) {
        // Advances the main looper's clock by s seconds, running every task that falls due on the
        // way, run ticks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /** The sounds the phone was asked to play, in order (encouragements as "enc"). */
    private List<String> cues() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer player : mPlayers) {
            // Players built from a URI or path have resource id 0 and are skipped; every name
            // starting with enc_, such as enc_breathe, becomes enc, so all encouragements compare
            // equal.
            if (player.getSourceResId() != 0) {
                names.add(BrirefenApp.getAppContext().getResources().getResourceEntryName(player.getSourceResId()).replaceAll("enc_.*", "enc"));
            }
        }
        return names;
    }

    @Test
    public void job12_summaryShowsEachPartOfTheUsersProgramAndLevel() throws Exception {
        // Program 2 at level 3; the summary texts checked below belong to this pair.
        MainActivity a = home(2, 3);
        AppHost.click(a, R.id.home_start);
        assertTrue(AppHost.screen(a) instanceof SessionFragment);
        assertEquals("Warm-up", AppHost.text(a, R.id.session_title));
        assertEquals("Jog slowly for 5 minutes, then do these exercises.", AppHost.text(a, R.id.session_text));
        AppHost.click(a, R.id.session_start_button);
        // Skipping the warm-up exercises brings the summary to the run part.
        AppHost.click(a, R.id.session_exercise_skip_button);
        assertEquals("Run", AppHost.text(a, R.id.session_title));
        assertEquals("25 min", AppHost.text(a, R.id.session_duration));
        assertEquals("Run for 25 minutes at a steady pace, with one minute of walking at the walking cue.", AppHost.text(a, R.id.session_text));
    }

    @Test
    public void job13_exercisesOneByOneWithVideoThenNextLeavesThePart() throws Exception {
        MainActivity a = home(1, 4);
        AppHost.click(a, R.id.home_start);
        AppHost.click(a, R.id.session_start_button);
        assertTrue(AppHost.screen(a) instanceof SessionExerciseFragment);
        assertEquals("High knees", AppHost.text(a, R.id.session_exercise_title));
        AppHost.click(a, R.id.session_exercise_video_play_button);
        assertEquals(View.GONE, a.findViewById(R.id.session_exercise_video_play_button).getVisibility());
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.session_exercise_video));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Only the URI's end is fixed, since its start carries the package.
        assertTrue(video.getVideoURIString().endsWith("raw/exercise_video"));
        AppHost.click(a, R.id.session_exercise_next_button);
        assertEquals("Arm circles", AppHost.text(a, R.id.session_exercise_title));
        AppHost.click(a, R.id.session_exercise_next_button);
        assertEquals("Butt kicks", AppHost.text(a, R.id.session_exercise_title));
        assertEquals(View.GONE, a.findViewById(R.id.session_exercise_skip_button).getVisibility());
        // On the last exercise the skip button is hidden and next leads to the run.
        assertEquals("Go to the run", AppHost.text(a, R.id.session_exercise_next_button));
        AppHost.click(a, R.id.session_exercise_next_button);
        assertEquals("Run", AppHost.text(a, R.id.session_title));
    }

    @Test
    public void job13_screenPausedBeforeTheExercisesLoadShowsTheFirstOnReturn() throws Exception {
        MainActivity a = home(1, 4);
        AppHost.click(a, R.id.home_start);
        a.findViewById(R.id.session_start_button).performClick();
        // the phone locks once the exercise screen is up, before its list has loaded
        Handler main = new Handler(Looper.getMainLooper());
        // Two nested posts queue the pause behind the tasks the start click has already queued,
        // and behind the ones those queue in turn, so it runs while the exercise screen is up.
        main.post(() -> main.post(() -> AppHost.controller().pause()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.screen(a) instanceof SessionExerciseFragment);
        AppHost.controller().resume();
        AppHost.settle();
        // After resume and settle, the first exercise must still be loaded and shown.
        assertEquals("High knees", AppHost.text(a, R.id.session_exercise_title));
    }

    @Test
    public void job14_runCountsTimeDistanceCaloriesPlaysCuesAndEndsOnRating() throws Exception {
        MainActivity a = home(1, 2);
        ActivityController<MainActivity> controller = AppHost.controller();
        // Encouragements are switched on before the run so that an encouragement cue can play.
        PreferencesManager.getInstance().setEncouragementEnabled(true);
        toRun(a);
        // The listener is set only after toRun, so players created before the run are not
        // collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // The first fix, taken before play; the distance below is measured from it.
        Location start = AppHost.gps(48.85, 2.35);
        tap(a, R.id.run_chrono_play_button);
        // Half a second lets the start cue be created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("run_start"), cues());
        seconds(100);
        Location there = AppHost.gps(48.86, 2.35);
        seconds(20);
        // Run time is 0.5 + 100 + 20 = 120.5 s, shown as 02 minutes and 00 seconds.
        assertEquals("02", AppHost.text(a, R.id.run_chrono_time_minutes));
        assertEquals("00", AppHost.text(a, R.id.run_chrono_time_seconds));
        float metres = start.distanceTo(there);
        // 0.01 degree of latitude is about 1.11 km, so the distance reads about 1.11 km, and kcal
        // is 61 per km truncated, about 67.
        assertEquals(String.format("%.2f km", metres / 1000), AppHost.text(a, R.id.run_chrono_distance));
        assertEquals((int) (61 * metres / 1000) + " kcal", AppHost.text(a, R.id.run_chrono_calories));
        // an encouragement halfway through the 240 s gap before the first walk cue
        assertEquals(Arrays.asList("run_start", "enc"), cues());

        // locked: end and play do nothing
        tap(a, R.id.run_chrono_lock_button);
        // With the lock on, the end button is disabled and a play tap does not pause: the run
        // stays started.
        assertFalse(a.findViewById(R.id.run_chrono_end_button).isEnabled());
        tap(a, R.id.run_chrono_play_button);
        assertTrue(SessionModel.getInstance().isRunStarted());
        tap(a, R.id.run_chrono_lock_button);

        // paused: neither time nor distance grows
        tap(a, R.id.run_chrono_play_button);
        // Sixty paused seconds, and a fix taken while paused, leave both time and distance as they
        // were.
        seconds(60);
        AppHost.gps(48.87, 2.35);
        assertEquals("02", AppHost.text(a, R.id.run_chrono_time_minutes));
        assertEquals(String.format("%.2f km", metres / 1000), AppHost.text(a, R.id.run_chrono_distance));
        tap(a, R.id.run_chrono_play_button);
        // 121 s more brings run time to 120.5 + 121 = 241.5 s, past the walk cue due at 240 s.
        seconds(121);
        assertEquals(Arrays.asList("run_start", "enc", "run_walk"), cues());

        // the phone locked and unlocked: the run goes on where it was
        controller.pause().stop();
        seconds(30);
        controller.start().resume();
        seconds(1);
        assertTrue(SessionModel.getInstance().isRunStarted());
        assertEquals("04", AppHost.text(a, R.id.run_chrono_time_minutes));
        assertEquals("32", AppHost.text(a, R.id.run_chrono_time_seconds));
        // No fix has come in since the pause, so the distance is unchanged.
        assertEquals(String.format("%.2f km", metres / 1000), AppHost.text(a, R.id.run_chrono_distance));
        AppHost.click(a, R.id.run_chrono_end_button);
        assertTrue(AppHost.screen(a) instanceof RunRatingFragment);
    }

    @Test
    public void job14_runRecreatedWithItsScreenStillEndsOnRating() throws Exception {
        MainActivity a = home(1, 2);
        toRun(a);
        tap(a, R.id.run_chrono_play_button);
        seconds(5);
        // 5 s before and 5 s after the recreate give 10 s on the new chrono, so the run time
        // survives it.
        AppHost.controller().recreate(); // a configuration change (language, font size) during the run
        // recreate builds a new activity, so a is replaced by the controller's current one.
        a = AppHost.controller().get();
        seconds(5);
        assertEquals("10", AppHost.text(a, R.id.run_chrono_time_seconds));
        // the new run screen and its chrono and map pages listen to the run, the old ones no longer
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(SessionModel.getInstance(), "mListeners")).size());
        AppHost.click(a, R.id.run_chrono_end_button);
        assertTrue(AppHost.screen(a) instanceof RunRatingFragment);
    }

    @Test
    public void job15_musicPageAsksAndroidForAMusicApp() throws Exception {
        MainActivity a = home(1, 2);
        toRun(a);
        AppHost.click(a, R.id.session_run_music);
        // The music page is pager item 0.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.session_run_pager)).getCurrentItem());
        AppHost.frames(a); // the pager slides to the page, and the tab strip under the tabs with it
        // mPosition is read by reflection from the tab strip, once the slide has run.
        assertEquals(0, (int) ReflectionHelpers.getField(a.findViewById(R.id.session_run_tab_strip), "mPosition"));
        AppHost.click(a, R.id.run_music_button);
        Intent music = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, music.getAction());
        // A main-action intent whose selector carries the music category is how Android opens the
        // default app of a category.
        assertTrue(music.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
    }

    @Test
    public void job16_mapShowsRouteAndPositionFromGps() throws Exception {
        MainActivity a = home(1, 2);
        toRun(a);
        tap(a, R.id.session_run_map);
        // The map page is pager item 2.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.session_run_pager)).getCurrentItem());
        tap(a, R.id.run_chrono_play_button);
        // Three fixes 5 s apart, taken while the run is playing; the route keeps each one in
        // order.
        AppHost.gps(48.85, 2.35);
        seconds(5);
        AppHost.gps(48.851, 2.35);
        seconds(5);
        AppHost.gps(48.852, 2.351);
        RunMapFragment map = null;
        // Pager pages are child fragments of the run screen; the map page is found among them, and
        // the last match wins.
        for (Fragment page : AppHost.screen(a).getChildFragmentManager().getFragments()) {
            if (page instanceof RunMapFragment) {
                map = (RunMapFragment) page;
            }
        }
        // mUserPath and mUserMarker are read by reflection; the marker sits on the latest fix.
        List<LatLng> route = ((Polyline) ReflectionHelpers.getField(map, "mUserPath")).getPoints();
        assertEquals(3, route.size());
        assertEquals(48.851, route.get(1).latitude, 1e-9);
        LatLng position = ((Marker) ReflectionHelpers.getField(map, "mUserMarker")).getPosition();
        assertEquals(48.852, position.latitude, 1e-9);
        assertEquals(2.351, position.longitude, 1e-9);
    }

    @Test
    public void job17_ratingShowsTheRunTakesTheFeelingAndSavesThenStretching() throws Exception {
        MainActivity a = home(1, 2);
        toRun(a);
        tap(a, R.id.run_chrono_play_button);
        // Run time is 0.5 + 400 + 400 = 800.5 s, so the stats show 13 min (800 / 60 truncated) and
        // the saved duration is 800 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Location start = AppHost.gps(48.85, 2.35);
        seconds(400);
        Location end = AppHost.gps(48.86, 2.35);
        seconds(400);
        AppHost.click(a, R.id.run_chrono_end_button);
        assertTrue(AppHost.screen(a) instanceof RunRatingFragment);
        int metres = (int) start.distanceTo(end);
        // metres and kcal are ints here, so kcal uses integer division: with about 1112 m it is 61
        // * 1112 / 1000 = 67.
        int kcal = 61 * metres / 1000;
        assertEquals(String.format("%.2f km in 13 min, %d kcal", metres / 1000f, kcal), AppHost.text(a, R.id.run_rating_stats));
        assertEquals(a.getString(R.string.run_rating_congrats), AppHost.text(a, R.id.run_rating_congrats));
        assertEquals("Rest before your next session: Rest for one day before your next session.", AppHost.text(a, R.id.run_rating_rest));
        // the dial turned to 9 o'clock: three quarters, a happy face
        View slider = a.findViewById(R.id.run_rating_slider);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at x = 1 and half the height touch the dial's left edge, 9 o'clock,
            // which the slider turns into a feeling of 0.75.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, slider.getHeight() / 2f, 0));
        }
        assertEquals(0.75f, SessionModel.getInstance().getRunFeeling(), 0.01f);
        assertEquals(86, ((ImageView) a.findViewById(R.id.run_rating_smiley)).getDrawable().getLevel());
        Object map = ReflectionHelpers.getField(a.findViewById(R.id.run_rating_map), "mMap");
        // mMap and mPolylines are read by reflection from the rating map; its route holds the two
        // fixes taken during the run.
        Polyline route = ((List<Polyline>) ReflectionHelpers.getField(map, "mPolylines")).get(0);
        assertEquals(2, route.getPoints().size());

        // the API refuses the first upload (a stale password): the run is saved once all the same
        String hash = PreferencesManager.getInstance().getEncodedPassword();
        PreferencesManager.getInstance().setEncodedPassword("stale");
        AppHost.click(a, R.id.run_rating_next);
        // With a wrong stored password the upload is refused and the next button stays visible, so
        // the user can try again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.run_rating_next).getVisibility());
        PreferencesManager.getInstance().setEncodedPassword(hash);
        // The real hash is put back, and the second tap uploads the run and moves on.
        AppHost.click(a, R.id.run_rating_next);
        // type=1 selects runs in the local history; exactly one row shows the refused first
        // attempt did not leave a second copy.
        try (Cursor runs = a.getContentResolver().query(WorkoutProvider.HISTO_URI, null, "type=1", null, null)) {
            assertEquals(1, runs.getCount());
            assertTrue(runs.moveToFirst());
            assertEquals(metres, runs.getInt(runs.getColumnIndex("distance")));
            assertEquals(800, runs.getInt(runs.getColumnIndex("duration")));
        }
        List<HistoryItem> sent = BrirefenApi.getService().getHistoSession().execute().body();
        // The API history also holds exactly one session, of 800 s.
        assertEquals(1, sent.size());
        assertEquals(800, sent.get(0).duration);
        assertEquals("Stretching", AppHost.text(a, R.id.session_title));
    }

    @Test
    public void job18_levelUpFromGoalAndFeelingSavesTheNextLevelThenHome() throws Exception {
        MainActivity a = home(1, 2);
        // what a rated run of this session leaves: goal (12 min) reached, felt easy; then the stretching summary
        SessionModel.getInstance().setPartDuration(12);
        SessionModel.getInstance().setRunTime(800);
        SessionModel.getInstance().setRunFeeling(0.8f);
        SessionModel.getInstance().setSessionPart(2);
        AppHost.show(Constants.STATE_SESSION);
        assertEquals("Stretching", AppHost.text(a, R.id.session_title));
        AppHost.click(a, R.id.session_start_button);
        AppHost.click(a, R.id.session_exercise_skip_button);
        // With the goal reached and a feeling of 0.8, level 3 is offered from level 2.
        assertTrue(AppHost.screen(a) instanceof LevelUpFragment);
        assertEquals("3", AppHost.text(a, R.id.levelup_level));
        assertEquals("Stay at level 2", AppHost.text(a, R.id.levelup_stay_button));
        assertEquals("Go to level 3", AppHost.text(a, R.id.levelup_next_button));
        AppHost.click(a, R.id.levelup_next_button);
        // The clock moves one second before settle, so delayed tasks due within that second run as
        // well.
        seconds(1);
        AppHost.settle();
        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        assertEquals(3, UserModel.getInstance().getUser().getLevel());
        // type=2 selects level changes; the last row holds the new level.
        try (Cursor levels = a.getContentResolver().query(WorkoutProvider.HISTO_URI, null, "type=2", null, null)) {
            assertTrue(levels.moveToLast());
            assertEquals(3, levels.getInt(levels.getColumnIndex("level")));
        }
        List<HistoryItem> sent = BrirefenApi.getService().getHistoLevel().execute().body();
        // The last level sent to the API is 3 as well.
        assertEquals(3, sent.get(sent.size() - 1).level);
    }
}
