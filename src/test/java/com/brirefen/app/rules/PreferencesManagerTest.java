/*
 * Checks that PreferencesManager writes and reads back the user's profile, clears the account on
 * reset, and keeps an unfinished run across a simulated process restart. The tests fill the shared
 * UserModel and SessionModel singletons, save through PreferencesManager, empty the model, then
 * read back and compare. A run is restored into a SessionModel made after AppHost.freshProcess(),
 * so only what was written to preferences can reach it.
 */
package com.brirefen.app.rules;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.brirefen.app.AppHost;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved account and profile, its reset, and the run in progress kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    private final PreferencesManager mPrefs = PreferencesManager.getInstance();

    @Test
    public void savedUserComesBackOnlyWithEveryProfileField() {
        // Nothing has been saved yet, so reading a user fails.
        assertFalse(mPrefs.retrieveUser());
        profile(-1);
        UserModel.getInstance().getUser().setLevel(4);
        mPrefs.saveUser();
        // Empties the model so the asserted fields can come only from the preferences.
        UserModel.getInstance().reset();
        assertTrue(mPrefs.retrieveUser());
        User user = UserModel.getInstance().getUser();
        assertEquals("Ana Lima f 31 168 60.5 4 prog_beginner", user.firstname + " " + user.lastname + " " + user.gender + " "
                + user.age + " " + user.height + " " + user.weight + " " + user.getLevel() + " " + user.getProgramId());

        // Each round blanks one of the seven fields 0..6 set by profile(); for example, missing ==
        // 3 saves weight 0, and retrieveUser must then report false.
        for (int missing = 0; missing < 7; missing++) {
            // Clears what the previous round saved, so only this round's incomplete profile is on
            // file.
            mPrefs.reset();
            profile(missing);
            mPrefs.saveUser();
            UserModel.getInstance().reset();
            assertFalse("field " + missing, mPrefs.retrieveUser());
        }
    }

    @Test
    public void resetForgetsTheAccountButKeepsTheDataVersion() {
        mPrefs.setDataVersion(11);
        mPrefs.setEmail("runner@example.com");
        mPrefs.setEncodedPassword("hash");
        mPrefs.setEncouragementStarted();
        mPrefs.reset();
        // Reset leaves the data version at 11, while email and password come back as empty
        // strings, not null.
        assertEquals(11, mPrefs.getDataVersion());
        assertEquals("", mPrefs.getEmail());
        assertEquals("", mPrefs.getEncodedPassword());
        assertFalse(mPrefs.isEncouragementStarted());
    }

    @Test
    public void runInProgressSurvivesARestartUntilReset() {
        SessionModel run = newProcessSession();
        // The run is cleared and then resumed, so the two locations below are counted as distance.
        run.resetRun();
        run.resumeRun();
        run.setLastLocation(location(48.8500, 2.3500));
        run.setLastLocation(location(48.8600, 2.3500));
        run.setSessionItemId(7);
        // Kept before saving so the restored distance can be compared with it, within 0.01.
        double distance = run.getRunDistance();
        mPrefs.saveSessionRun();
        // the run began 90 s ago
        BrirefenApp.getAppContext().getSharedPreferences(PreferencesManager.PREFS_RUN, Context.MODE_PRIVATE).edit()
                .putLong(PreferencesManager.PREFS_RUN_START_TIME, System.currentTimeMillis() - 90_500).commit();

        // A second simulated restart; restored is the model that retrieveSessionRun fills.
        SessionModel restored = newProcessSession();
        mPrefs.retrieveSessionRun();
        assertEquals(distance, restored.getRunDistance(), 0.01);
        assertEquals(7, restored.getSessionItemId());
        assertEquals(48.86, restored.getLocations().get(0).getLatitude(), 1e-4);
        // The start time was pushed back by 90.5 s, so the restored run time is 90 within the
        // tolerance of 1.
        assertEquals(90, restored.getRunTime(), 1);

        // After the saved run is cleared, a new process reads back no distance and no route.
        mPrefs.resetSessionRun();
        SessionModel fresh = newProcessSession();
        mPrefs.retrieveSessionRun();
        assertEquals(0, fresh.getRunDistance(), 0);
        assertTrue(fresh.getLocations().isEmpty());
    }

    /** A complete profile in the user model, with field number missing (0-6) left at its default. */
    private static void profile(int missing) {
        UserModel.getInstance().reset();
        User user = UserModel.getInstance().getUser();
        user.firstname = missing == 0 ? "" : "Ana";
        user.lastname = missing == 1 ? "" : "Lima";
        user.age = missing == 2 ? 0 : 31;
        user.weight = missing == 3 ? 0 : 60.5;
        user.height = missing == 4 ? 0 : 168;
        user.gender = missing == 5 ? null : "f";
        user.profil.programApiId = missing == 6 ? 0 : 1;
    }

    /**
     * Starts a simulated new process and takes its SessionModel. It then runs the main looper's
     * pending tasks, so anything the model posted there has happened before the test reads it.
     */
    private static SessionModel newProcessSession() {
        AppHost.freshProcess();
        SessionModel session = SessionModel.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        return session;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
