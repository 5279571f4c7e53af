package com.brirefen.app.jobs;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.*;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.utils.SecurityUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-8 and 23-25: the way into the app, the drawer menu, the history sync and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The same password that AppHost.account registers with, so the email logins in jobs 6 and 8
     * match the hash the API stored.
     */
    private static final String PASSWORD = "secret1";

    /** Job 2. */
    @Test
    public void carouselPlaysTheVideoAndLeadsToSignInAndSignUp() {
        // launch returns only once the splash screen is gone, so the dispatch carousel is showing.
        MainActivity a = AppHost.launch();
        // The background view keeps its player in a private mPlayer field, read by reflection;
        // launch gives every clip a duration of Integer.MAX_VALUE ms, so the video is still
        // playing.
        MediaPlayer video = ReflectionHelpers.getField(((ViewGroup) a.findViewById(R.id.background_video_container)).getChildAt(0), "mPlayer");
        assertTrue(video.isPlaying());
        ViewPager pager = a.findViewById(R.id.dispatch_pager);
        int page = pager.getCurrentItem();
        // Five seconds on the main looper must cause exactly one automatic page change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The modulo covers wrap-around: with 3 pages, page 2 is expected to move to page 0.
        assertEquals((page + 1) % pager.getAdapter().getCount(), pager.getCurrentItem());
        // The indicator's child at the new index must be the selected one, so the dots follow
        // automatic page changes and not only swipes.
        assertTrue(((ViewGroup) a.findViewById(R.id.dispatch_pager_indicator)).getChildAt(pager.getCurrentItem()).isSelected());

        AppHost.click(a, R.id.dispatch_signin_button);
        assertTrue(AppHost.screen(a) instanceof LoginFragment);
        // Back plus settle returns to the dispatch screen, so the sign-up button can be found.
        a.onBackPressed();
        AppHost.settle();
        AppHost.click(a, R.id.dispatch_signup_button);
        assertTrue(AppHost.screen(a) instanceof RegisterFragment);
    }

    /** Job 3. */
    @Test
    public void registerByEmailLeadsToProfileSetup() throws IOException {
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signup_button);
        AppHost.click(a, R.id.register_mail_button);
        String email = "new" + System.nanoTime() + "@example.com";
        fill(a, R.id.register_mail_email, email);
        fill(a, R.id.register_mail_password, PASSWORD);
        fill(a, R.id.register_mail_password_confirm, PASSWORD);
        ((CheckBox) a.findViewById(R.id.register_mail_check_legals)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.register_mail_check_doctor)).setChecked(true);
        AppHost.click(a, R.id.register_mail_submit);

        assertTrue(AppHost.screen(a) instanceof ProfileStartFragment);
        // The app keeps a hash, never the plain password.
        assertNotEquals(PASSWORD, PreferencesManager.getInstance().getEncodedPassword());
        // the API holds the account under the email and the hashed password the app keeps
        assertEquals(200, BrirefenApi.getService().getUser().execute().code());
    }

    /** Job 4. */
    @Test
    public void legalNoticeShowsTheBundledPageAndALinkGoesBack() throws IOException {
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signup_button);
        AppHost.click(a, R.id.register_legals_button);
        assertTrue(AppHost.screen(a) instanceof LegalsFragment);
        WebView web = a.findViewById(R.id.legals_webview);
        // The notice is the bundled asset page, not a remote one.
        assertEquals("file:///android_asset/cgu/cgu.html", shadowOf(web).getLastLoadedUrl());
        // Reading one byte proves the asset exists and is not empty.
        try (InputStream page = a.getAssets().open("cgu/cgu.html")) {
            assertTrue(page.read() >= 0);
        }

        // The client is called directly, as the WebView would call it when a link in the page is
        // tapped; settle lets the navigation back finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
        AppHost.settle();
        assertTrue(AppHost.screen(a) instanceof RegisterFragment);
    }

    /** Job 5. */
    @Test
    public void registerWithFacebookLeadsToProfileSetup() throws Exception {
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signup_button);
        AppHost.click(a, R.id.register_facebook_button);
        // A new Facebook id per run, for the same reason as the unique emails.
        String uid = String.valueOf(System.nanoTime());
        facebookLogin(a, uid);
        assertTrue(AppHost.screen(a) instanceof RegisterFacebookFragment);
        // The first name comes from the Profile that facebookSession set.
        assertEquals("Lea", ((EditText) a.findViewById(R.id.register_facebook_firstname)).getText().toString());

        ((CheckBox) a.findViewById(R.id.register_facebook_check_legals)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.register_facebook_check_doctor)).setChecked(true);
        Profile.setCurrentProfile(null); // the SDK has the token, and fetches the profile later
        AppHost.click(a, R.id.register_facebook_submit);
        assertTrue(AppHost.screen(a) instanceof ProfileStartFragment);
        // The last name reached the API even though the profile was cleared before submit, so the
        // screen kept it from the login step.
        assertEquals("Martin", BrirefenApi.getService().getUser().execute().body().lastname);
    }

    /** Job 6. */
    @Test
    public void logInByEmailLeadsHome() throws IOException {
        AppHost.startApi();
        // With a gender, account also stores the full profile that the profile steps would leave,
        // and the login below is expected to reach Home.
        String email = AppHost.account("f", 1);
        // Clears the saved account, so the next launch starts at the dispatch screen and the login
        // runs through the screens.
        PreferencesManager.getInstance().reset();
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signin_button);
        AppHost.click(a, R.id.login_mail_button);
        fill(a, R.id.login_mail_email, email);
        fill(a, R.id.login_mail_password, PASSWORD);
        AppHost.click(a, R.id.login_mail_submit);

        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        assertEquals("Lea", UserModel.getInstance().getUser().firstname);
        String stored = PreferencesManager.getInstance().getEncodedPassword();
        // The stored value is exactly hashPassword of what was typed.
        assertEquals(SecurityUtils.hashPassword(PASSWORD), stored);
    }

    /** Job 7. */
    @Test
    public void logInWithFacebookLeadsHome() throws Exception {
        MainActivity a = AppHost.launch();
        String uid = String.valueOf(System.nanoTime());
        // an account made earlier with this Facebook login
        facebookSession(uid);
        PreferencesManager.getInstance().setEmail("fb" + uid + "@example.com");
        UserModel.getInstance().getUser().firstname = "Lea";
        UserModel.getInstance().getUser().lastname = "Martin";
        // Registers the Facebook account on the API with the session, email and names set above,
        // so the login below finds an existing account.
        BrirefenApi.getService().registerFacebook(BrirefenApi.getInstance().getRegisterFacebookOptions(0)).execute();

        AppHost.click(a, R.id.dispatch_signin_button);
        AppHost.click(a, R.id.login_facebook_button);
        facebookLogin(a, uid);
        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        assertEquals("Lea", UserModel.getInstance().getUser().firstname);
        // the dashboard shows the token's user while the SDK has not fetched the profile yet
        Profile.setCurrentProfile(null);
        AppHost.click(a, R.id.drawer_profile);
        // With no profile, the picture's id must come from the access token's user id.
        assertEquals(uid, ((ProfilePictureView) a.findViewById(R.id.profile_user_facebook_picture)).getProfileId());
    }

    /** Job 8. */
    @Test
    public void passwordLostAsksTheApiForAReset() throws IOException {
        AppHost.startApi();
        String email = AppHost.account("f", 1);
        PreferencesManager.getInstance().reset();
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signin_button);
        AppHost.click(a, R.id.login_mail_button);
        AppHost.click(a, R.id.login_mail_password_lost);
        assertTrue(AppHost.screen(a) instanceof PasswordLostFragment);
        fill(a, R.id.password_lost_email, email);
        AppHost.click(a, R.id.password_lost_submit);

        // the screen shows nothing: the API's answer is only logged
        assertTrue(ShadowLog.getLogsForTag(PasswordLostFragment.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("reset password response : true")));
    }

    /** Job 23. */
    @Test
    public void drawerOpensEveryMainScreenAndLogsOut() throws IOException {
        AppHost.startApi();
        AppHost.account("f", 1);
        // One session of 2400, 900 and 150 gives exactly one history row after the launch sync.
        BrirefenApi.getService().addSession(2400, 900, 150).execute();
        // Saves the account, so launch opens Home and not the dispatch screen.
        PreferencesManager.getInstance().saveUser();
        MainActivity a = AppHost.launch();
        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        AppHost.screen(a).getView().findViewById(R.id.actionbar_toggle).performClick();
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        // 60 frames of 16 ms, about one second; computeScroll advances the drawer's slide on each
        // frame.
        for (int frame = 0; frame < 60; frame++) {
            // the display's frames, which run the drawer's slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Pairs of menu entry id and the fragment class it must show; home is last, so the loop
        // ends back on Home.
        Object[][] menu = {{R.id.drawer_exercises, ExerciseListFragment.class}, {R.id.drawer_advices, AdviceCategoriesFragment.class},
                {R.id.drawer_encouragements, EncouragementStartFragment.class}, {R.id.drawer_profile, ProfileFragment.class},
                {R.id.drawer_home, HomeFragment.class}};
        for (Object[] item : menu) {
            AppHost.click(a, (Integer) item[0]);
            assertEquals(item[1], AppHost.screen(a).getClass());
        }

        // The single session row synced at launch.
        assertEquals(1, historyCount(a));
        AppHost.click(a, R.id.drawer_logout);
        assertTrue(AppHost.screen(a) instanceof DispatchFragment);
        // Logout empties the saved email and the local history.
        assertEquals("", PreferencesManager.getInstance().getEmail());
        assertEquals(0, historyCount(a));
    }

    /** Job 24: a saved account on a new install (data loaded at start) gets its history from the API. */
    @Test
    public void historySyncFillsTheLocalDatabase() throws IOException {
        AppHost.startApi();
        AppHost.account("f", 1);
        BrirefenApi.getService().addSession(2400, 900, 150).execute();
        // Level and weight entries each become their own history row.
        BrirefenApi.getService().updateLevel(3).execute();
        BrirefenApi.getService().addWeight(58.5f).execute();
        PreferencesManager.getInstance().saveUser();
        MainActivity a = AppHost.launch();

        assertTrue(AppHost.screen(a) instanceof HomeFragment);
        String[] columns = {"type", "distance", "duration", "calorie", "level", "weight"};
        try (Cursor c = a.getContentResolver().query(WorkoutProvider.HISTO_URI, columns, null, null, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                rows.append(c.getInt(0)).append(':').append(c.getInt(1)).append(',').append(c.getInt(2)).append(',')
                        .append(c.getInt(3)).append(',').append(c.getInt(4)).append(',').append(c.getDouble(5)).append(' ');
            }
            // Each row reads type:distance,duration,calorie,level,weight: type 1 is the session
            // (2400,900,150), type 2 holds level 3 and type 3 holds weight 58.5, with every other
            // column 0.
            assertEquals("1:2400,900,150,0,0.0 2:0,0,0,3,0.0 3:0,0,0,0,58.5 ", rows.toString());
        }
    }

    /** Job 25: hits are seen in the analytics library's own log; dry run keeps them on the device. */
    @Test
    public void screenViewsEventsAndCrashesReachAnalytics() throws Exception {
        // Makes Log.isLoggable pass for the analytics tag at debug level, so its hit lines reach
        // ShadowLog.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        // In dry run, hits are logged but not sent.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        MainActivity a = AppHost.launch();
        AppHost.click(a, R.id.dispatch_signin_button);
        // Sent directly, since no screen in this flow sends it.
        StatsManager.getInstance().sendEvent(StatsManager.CATEGORY_SESSION, StatsManager.ACTION_LOCK, "1");
        // An uncaught exception on its own thread goes to the default handler; join waits until it
        // has run.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crash.start();
        crash.join();

        // Every hit must carry the app's own tracking id.
        String tid = "tid=" + a.getString(R.string.ga_id);
        // The dispatch and login screens each report a screen view.
        awaitHit("t=screenview", "cd=" + StatsManager.PAGE_DISPATCH, tid);
        awaitHit("t=screenview", "cd=" + StatsManager.PAGE_LOGIN, tid);
        awaitHit("t=event", "ec=" + StatsManager.CATEGORY_SESSION, "ea=" + StatsManager.ACTION_LOCK, tid);
        awaitHit("t=exception", "IllegalStateException", tid);
        // The crash must also reach the Crashlytics log with its throwable.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable instanceof IllegalStateException));
    }

    //================================================================================
    // Host and setup helpers
    //================================================================================

    private static void fill(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Counts every row of the local history, whatever its type.
     */
    private static int historyCount(MainActivity a) {
        try (Cursor history = a.getContentResolver().query(WorkoutProvider.HISTO_URI, null, null, null, null)) {
            return history.getCount();
        }
    }

    /** What the Facebook SDK holds after a login. */
    private static void facebookSession(String uid) {
        // A token for this uid with no permissions or dates, as if granted by the Facebook app.
        AccessToken.setCurrentAccessToken(new AccessToken("token" + uid, FacebookSdk.getApplicationId(), uid,
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null));
        // Lea Martin is the profile that jobs 5 and 7 expect to see again.
        Profile.setCurrentProfile(new Profile(uid, "Lea", null, "Martin", "Lea Martin", null));
    }

    /** The Facebook login ends: the SDK's session, then the Graph "me" answer handed to the activity. */
    private static void facebookLogin(MainActivity a, String uid) throws Exception {
        facebookSession(uid);
        // The Graph "me" answer with id and email and a null response; settle then lets the
        // resulting screen change finish.
        a.onCompleted(new JSONObject().put("id", uid).put("email", "fb" + uid + "@example.com"), null);
        AppHost.settle();
    }

    /** Waits for the analytics library to take a hit holding every part. */
    private static void awaitHit(String... parts) throws InterruptedException {
        // Hits are handled off the main thread, so the log is polled up to 100 times, 100 ms
        // apart: about 10 seconds.
        for (int i = 0; i < 100; i++) {
            boolean found = ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> {
                for (String part : parts) {
                    // A line matches only if it is a dry-run hit line and contains every part,
                    // such as t=event, ec=, ea= and tid= together.
                    if (!log.msg.startsWith("Dry run enabled. Would have sent hit") || !log.msg.contains(part)) return false;
                }
                return true;
            });
            if (found) return;
            Thread.sleep(100);
        }
        // The message lists the parts that no logged hit held together.
        throw new AssertionError("no analytics hit with " + String.join(" ", parts));
    }
}
