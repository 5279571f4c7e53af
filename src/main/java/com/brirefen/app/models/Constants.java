/*
 * Holds the app's shared constant values: the API base, a User-Agent string, Intent extra and
 * action keys, loader IDs, request codes, navigation state names and the Facebook login
 * permissions. Only API and USER_AGENT are computed, and both are fixed once when the class is
 * initialised.
 */
package com.brirefen.app.models;

import android.os.Build;

import java.util.Locale;

public class Constants {


    private static final String API_URL = "https://prod.backend.example/api/";
    private static final String API_VERSION = "v1/";
    /**
     * API_URL and API_VERSION both end in a slash, so paths appended to API should not start with
     * one. The system property brirefen.api, when set, replaces the whole base.
     */
    public static final String API = System.getProperty("brirefen.api", API_URL + API_VERSION);
    /**
     * Built from the OS release, the default locale, the device name and the build ID, as in
     * "Mozilla/5.0 (Linux; U; Android <release>;<locale>; <device>/<build id>)". No space follows
     * the semicolon after the release. Because the field is static final, it keeps the locale that
     * was current at class load, even if the locale changes later.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android " + android.os.Build.VERSION.RELEASE + ";" + Locale.getDefault().toString() + "; " + Build.DEVICE + "/" + Build.ID + ")";

    public static final String SALT = "salt";

    /**
     * Extra keys share the "com.brirefen.app:extra:" prefix, and each value must stay unique: two
     * constants with the same string would read and overwrite the same Bundle entry.
     */
    public static final String EXTRA_STATE = "com.brirefen.app:extra:state";
    public static final String EXTRA_STATE_PARAMS = "com.brirefen.app:extra:state_params";

    public static final String EXTRA_EXERCISE_TITLE = "com.brirefen.app:extra:exercise_title";
    public static final String EXTRA_EXERCISE_IMAGE = "com.brirefen.app:extra:exercise_resource";
    public static final String EXTRA_EXERCISE_ID = "com.brirefen.app:extra:exercise_id";

    public static final String EXTRA_ADVICE_TITLE = "com.brirefen.app:extra:advice_title";
    public static final String EXTRA_ADVICE_SUMMARY = "com.brirefen.app:extra:advice_summary";
    public static final String EXTRA_ADVICE_URL = "com.brirefen.app:extra:advice_url";
    public static final String EXTRA_ADVICE_IMAGE_URL = "com.brirefen.app:extra:advice_image";
    public static final String EXTRA_ADVICE_ID = "com.brirefen.app:extra:advice_id";
    public static final String EXTRA_ADVICE_CATEGORY_ID = "com.brirefen.app:extra:category_id";

    public static final String ACTION_CHANGE_STATE = "com.brirefen.app:action:change_state";
    public static final String ACTION_HISTORY_LOADED = "com.brirefen.app:action:broadcast";


    /**
     * Loader IDs are grouped by area in steps of ten: menu 1, home 10, exercise 20-22, profile
     * mode 30, run rating 40, session 51-52, 60 and 70, profile 81-83, encouragement 90-92. IDs
     * used within one LoaderManager must differ, because initialising with an existing ID reuses
     * that loader instead of creating a new one.
     */
    public static final int LOADER_MENU = 1;
    public static final int LOADER_HOME = 10;
    public static final int LOADER_EXERCISE = 20;
    public static final int LOADER_EXERCISE_DETAIL = 21;
    public static final int LOADER_EXERCISE_LIST = 22;
    public static final int LOADER_PROFILE_MODE = 30;
    public static final int LOADER_RUN_RATING = 40;
    public static final int LOADER_SESSION_ID = 60;
    public static final int LOADER_SESSION_RUN = 70;
    public static final int LOADER_SESSION_WARMUP_EXERCISE = 51;
    public static final int LOADER_SESSION_STRETCH_EXERCISE = 52;
    public static final int LOADER_PROFILE_USER = 81;
    public static final int LOADER_PROFILE_TIMELINE = 82;
    public static final int LOADER_PROFILE_CHARTS = 83;
    public static final int LOADER_ENCOURAGEMENT = 90;
    public static final int LOADER_MY_ENCOURAGEMENT = 91;
    public static final int LOADER_STARS_ENCOURAGEMENT = 92;

    /**
     * Request codes tell apart which request a returned result answers, so they must not collide;
     * the three values 1001, 1002 and 2000 are distinct.
     */
    public static final int REQUEST_RESOLVE_ERROR = 1001;
    public static final int REQUEST_LOCATION_RESOLUTION = 1002;
    public static final int REQUEST_PICK_GALLERY = 2000;


    /**
     * State names are plain lowercase strings, unlike the prefixed extra keys. Each must be
     * unique, since a duplicate would make two states indistinguishable wherever they are compared
     * as strings.
     */
    public static final String STATE_DISPATCH = "dispatch";
    public static final String STATE_SPLASHSCREEN = "splashscreen";
    public static final String STATE_LOGIN = "login";
    public static final String STATE_LOGIN_MAIL = "login_mail";
    public static final String STATE_REGISTER = "register";
    public static final String STATE_REGISTER_MAIL = "register_mail";
    public static final String STATE_REGISTER_FACEBOOK = "register_facebook";
    public static final String STATE_PASSWORD_LOST = "password_lost";
    public static final String STATE_SESSION = "session";
    public static final String STATE_SESSION_RUN = "session_run";
    public static final String STATE_SESSION_EXERCISE = "session_exercise";
    public static final String STATE_PROFILE_START = "profile_start";
    public static final String STATE_PROFILE_MODE = "profile_mode";
    public static final String STATE_HOME = "home";
    public static final String STATE_ADVICE = "advice";
    public static final String STATE_ADVICE_LIST = "advice_list";
    public static final String STATE_ADVICE_CATEGORIES = "advice_categories";
    public static final String STATE_LEGALS = "legals";
    public static final String STATE_EXERCISE_LIST = "exercise_list";
    public static final String STATE_PROFILE = "profile";
    public static final String STATE_PROFILE_GENDER = "profile_gender";
    public static final String STATE_PROFILE_AGE = "profile_age";
    public static final String STATE_PROFILE_WEIGHT = "profile_weight";
    public static final String STATE_PROFILE_SIZE = "profile_size";
    public static final String STATE_PROFILE_NAME = "profile_name";
    public static final String STATE_EXERCISE_DETAIL = "exercise_detail";
    public static final String STATE_EXERCISE = "exercise";
    public static final String STATE_RUN_RATING = "run_rating";
    public static final String STATE_LEVEL_UP = "level_up";
    public static final String STATE_INTRO_SESSION = "intro_session";
    public static final String STATE_ENCOURAGEMENT_START = "encouragement_start";
    public static final String STATE_ENCOURAGEMENT = "encouragement";


    /**
     * Read permissions requested at Facebook login: the public profile and the email address.
     */
    public static final String[] FACEBOOK_PERMISSIONS = {"public_profile", "email"};


}
