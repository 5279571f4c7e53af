/*
 * Persists user data and app flags in two private SharedPreferences files. One holds the profile,
 * credentials, data version and encouragement flags; the other holds a snapshot of the run in
 * progress. The lazily created singleton keeps no state of its own: each call looks the file up
 * through the application context, and each write uses apply, so the value is visible in memory at
 * once while the disk write happens in the background. The save and retrieve pairs copy fields
 * between these files and UserModel or SessionModel.
 */
package com.brirefen.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.brirefen.app.BrirefenApp;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.User;

import java.util.Date;

public class PreferencesManager {

    private static final String TAG = "PreferencesManager";

    private static PreferencesManager sInstance;

    public static PreferencesManager getInstance() {
        if (sInstance == null) {
            sInstance = new PreferencesManager();
        }
        return sInstance;
    }

    private PreferencesManager() {
    }

    // ------------------------------------------------

    public static final String PREFS = "com.brirefen.app:prefs";

    public static final String PREFS_USER_FIRSTNAME = "com.brirefen.app:prefs:user_firstname";
    public static final String PREFS_USER_LASTNAME = "com.brirefen.app:prefs:user_lastname";
    public static final String PREFS_USER_AGE = "com.brirefen.app:prefs:user_age";
    public static final String PREFS_USER_WEIGHT = "com.brirefen.app:prefs:user_weight";
    public static final String PREFS_USER_SIZE = "com.brirefen.app:prefs:user_size";
    public static final String PREFS_USER_GENDER = "com.brirefen.app:prefs:user_gender";
    public static final String PREFS_USER_LEVEL = "com.brirefen.app:prefs:user_level";
    public static final String PREFS_USER_PROGRAM_API = "com.brirefen.app:prefs:user_program_api";
    public static final String PREFS_USER_PROFILE_PICTURE = "com.brirefen.app:prefs:user_profile_picture";

    public static final String PREFS_ENCODED_PASSWORD = "com.brirefen.app:prefs:encoded_password";
    public static final String PREFS_EMAIL = "com.brirefen.app:prefs:email";

    public static final String PREFS_DATA_VERSION = "com.brirefen.app:prefs:data_version";

    public static final String PREFS_ENCOURAGEMENT_ENABLED = "com.brirefen.app:prefs:encouragement_enabled";
    public static final String PREFS_ENCOURAGEMENT_STARTED = "com.brirefen.app:prefs:encouragement_started";

    // ------------------------------------------------

    public int getDataVersion() {
        // Returns 0 when no version has been stored, and 0 is then what reset carries over.
        return getPrefs().getInt(PREFS_DATA_VERSION, 0);
    }

    public void setDataVersion(int version) {
        getPrefs().edit()
                .putInt(PREFS_DATA_VERSION, version)
                .apply();
    }

    public String getEncodedPassword() {
        // Returns an empty string, not null, when nothing is stored; getEmail behaves the same
        // way.
        return getPrefs().getString(PREFS_ENCODED_PASSWORD, "");
    }

    public void setEncodedPassword(String encodedPassword) {
        getPrefs().edit()
                .putString(PREFS_ENCODED_PASSWORD, encodedPassword)
                .apply();
    }

    public String getEmail() {
        return getPrefs().getString(PREFS_EMAIL, "");
    }

    public void setEmail(String email) {
        Log.d(TAG, "set email : " + email);

        getPrefs().edit()
                .putString(PREFS_EMAIL, email)
                .apply();
    }

    // -----------------------------------------

    public void saveUser() {
        // Reads the UserModel's current user for every field, so that user and its profil must be
        // non-null. Weight is narrowed to float. The profile picture, credentials and
        // encouragement flags are not written here.
        getPrefs().edit()
                .putString(PREFS_USER_FIRSTNAME, UserModel.getInstance().getUser().firstname)
                .putString(PREFS_USER_LASTNAME, UserModel.getInstance().getUser().lastname)
                .putInt(PREFS_USER_AGE, UserModel.getInstance().getUser().age)
                .putFloat(PREFS_USER_WEIGHT, (float) UserModel.getInstance().getUser().weight)
                .putInt(PREFS_USER_SIZE, UserModel.getInstance().getUser().height)
                .putString(PREFS_USER_GENDER, UserModel.getInstance().getUser().gender)
                .putInt(PREFS_USER_PROGRAM_API, UserModel.getInstance().getUser().profil.programApiId)
                .putInt(PREFS_USER_LEVEL, UserModel.getInstance().getUser().getLevel())
                .apply();
    }

    private SharedPreferences getPrefs() {
        return BrirefenApp.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the fields of the existing user object in place, using defaults for anything
     * never saved, and returns true only when every required field is filled. The user changes
     * even when the result is false: a stored profile with age 0 still loads the names and weight
     * but returns false.
     */
    public boolean retrieveUser() {
        final SharedPreferences prefs = getPrefs();
        UserModel.getInstance().getUser().firstname = prefs.getString(PREFS_USER_FIRSTNAME, "");
        UserModel.getInstance().getUser().lastname = prefs.getString(PREFS_USER_LASTNAME, "");
        UserModel.getInstance().getUser().age = prefs.getInt(PREFS_USER_AGE, 0);
        UserModel.getInstance().getUser().weight = prefs.getFloat(PREFS_USER_WEIGHT, 0);
        UserModel.getInstance().getUser().height = prefs.getInt(PREFS_USER_SIZE, 0);
        UserModel.getInstance().getUser().gender = prefs.getString(PREFS_USER_GENDER, "u");
        // A fresh UserProfil replaces the old one, so only programApiId is restored and any other
        // profil fields are dropped.
        UserModel.getInstance().getUser().profil = new User.UserProfil();
        UserModel.getInstance().getUser().profil.programApiId = prefs.getInt(PREFS_USER_PROGRAM_API, 0);
        UserModel.getInstance().getUser().setLevel(prefs.getInt(PREFS_USER_LEVEL, 1));

        final User user = UserModel.getInstance().getUser();
        // "u" is the fallback gender set above, so a missing gender counts as incomplete, just
        // like an empty name or a zero measurement.
        return !(user.firstname.isEmpty()
                || user.lastname.isEmpty()
                || user.age == 0
                || user.weight == 0
                || user.height == 0
                || user.gender.equals("u")
                || user.getProgramId().isEmpty());
    }

    public void reset() {
        // The version is read first because clear removes every key in this file. Putting it back
        // in the same editor keeps it, since clear is applied before the editor's other changes.
        // The run file is not touched.
        int version = getDataVersion();
        getPrefs().edit().clear().putInt(PREFS_DATA_VERSION, version).apply();
    }

    public void setProfilePicture(String profilePicture) {
        getPrefs().edit()
            .putString(PREFS_USER_PROFILE_PICTURE, profilePicture)
            .apply();
    }

    public String getProfilePicture() {
        String profilePicture = getPrefs().getString(PREFS_USER_PROFILE_PICTURE, "");
        // Both a never-set key and a stored empty string come back as null.
        return profilePicture.isEmpty() ? null : profilePicture;
    }

    public void setEncouragementEnabled(boolean enabled) {
        getPrefs().edit()
                .putBoolean(PREFS_ENCOURAGEMENT_ENABLED, enabled)
                .apply();
    }

    public boolean isEncouragementEnabled() {
        return getPrefs().getBoolean(PREFS_ENCOURAGEMENT_ENABLED, false);
    }

    /**
     * Only ever sets the flag to true; in this class the flag goes back to false only through
     * reset.
     */
    public void setEncouragementStarted() {
        getPrefs().edit()
                .putBoolean(PREFS_ENCOURAGEMENT_STARTED, true)
                .apply();
    }

    public boolean isEncouragementStarted() {
        return getPrefs().getBoolean(PREFS_ENCOURAGEMENT_STARTED, false);
    }

    // -----------------------------------------

    public static final String PREFS_RUN = "com.brirefen.app:prefs_run";
    public static final String PREFS_RUN_START_TIME = "com.brirefen.app:prefs_run:start_time";
    public static final String PREFS_RUN_DISTANCE = "com.brirefen.app:prefs_run:distance";
    public static final String PREFS_RUN_ITEM_ID = "com.brirefen.app:prefs_run:item_id";
    public static final String PREFS_RUN_LAT = "com.brirefen.app:prefs_run:lat";
    public static final String PREFS_RUN_LON = "com.brirefen.app:prefs_run:lon";

    /**
     * Stores the start time, the distance (narrowed to float) and the session item id from
     * SessionModel. Latitude and longitude are written only when a last location exists, so when
     * it is null any coordinates from an earlier save stay in the file.
     */
    public void saveSessionRun() {
        Location loc = SessionModel.getInstance().getLastLocation();

        SharedPreferences.Editor edit = getRunPrefs().edit();
        edit.putLong(PREFS_RUN_START_TIME, SessionModel.getInstance().getRunStartTime())
                .putFloat(PREFS_RUN_DISTANCE, (float) SessionModel.getInstance().getRunDistance())
                .putInt(PREFS_RUN_ITEM_ID, SessionModel.getInstance().getSessionItemId());

        if (loc != null) {
            edit.putFloat(PREFS_RUN_LAT, (float) loc.getLatitude());
            edit.putFloat(PREFS_RUN_LON, (float) loc.getLongitude());
        }

        edit.apply();
    }

    public void retrieveSessionRun() {
        SharedPreferences prefs = getRunPrefs();
        Date now = new Date();
        // A missing start time defaults to now, which makes the elapsed time computed below 0.
        long startTime = prefs.getLong(PREFS_RUN_START_TIME, now.getTime());
        Location loc = new Location("gps");
        loc.setLatitude(prefs.getFloat(PREFS_RUN_LAT, 0));
        loc.setLongitude(prefs.getFloat(PREFS_RUN_LON, 0));
        // A point is restored only when both coordinates are non-zero, so a saved fix lying
        // exactly on the equator or the prime meridian is dropped. A restored point goes in at
        // index 0 of the locations list, ahead of any already there.
        if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
            SessionModel.getInstance().getLocations().add(0, loc);
        }

        SessionModel.getInstance().setRunDistance(prefs.getFloat(PREFS_RUN_DISTANCE, 0));

        Log.d(TAG, "retrieve time : " + now.getTime() + " // " + startTime + " // " + (now.getTime() - startTime));

        if (startTime != 0) {
            // Elapsed milliseconds since the saved start, divided by SessionModel.SECOND and cast
            // to int with any fraction dropped. The step is skipped only when a start time of 0
            // was actually stored.
            SessionModel.getInstance().setRunTime((int) ((now.getTime() - startTime) / SessionModel.SECOND));
        }

        // -1 marks that no item id was saved.
        SessionModel.getInstance().setSessionItemId(prefs.getInt(PREFS_RUN_ITEM_ID, -1));
    }

    public void resetSessionRun() {
        // Clears only the run file; the main preferences survive.
        getRunPrefs().edit().clear().apply();
    }

    private SharedPreferences getRunPrefs() {
        return BrirefenApp.getAppContext().getSharedPreferences(PREFS_RUN, Context.MODE_PRIVATE);
    }


}
