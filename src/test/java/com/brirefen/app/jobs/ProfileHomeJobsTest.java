/*
 * Walks the profile and home flows through Robolectric. It covers the setup wizard, which ends on
 * home with the user saved to the API, and home's greeting, level, advice and start button. It
 * also covers the intro video before a level-1 session, and the profile dashboard with timeline,
 * gallery picture, charts and an added weight. Each test sets itself up: AppHost.freshProcess, its
 * own account, then history seeded through the Brirefen service before launch. Results are checked
 * on screen and again through synchronous API calls or the UserModel and PreferencesManager
 * singletons. The nested Gallery provider answers media-store queries so that a picked image
 * resolves to a file path.
 */
package com.brirefen.app.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.Brirefen;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.fragments.HomeFragment;
import com.brirefen.app.fragments.IntroSessionFragment;
import com.brirefen.app.fragments.ProfileAgeFragment;
import com.brirefen.app.fragments.ProfileFragment;
import com.brirefen.app.fragments.SessionFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.models.user.User;
import com.brirefen.app.uis.GradientProgressBar;
import com.brirefen.app.uis.RoundSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 (profile setup), 10 (home), 11 (intro video) and 22 (profile). */
@RunWith(RobolectricTestRunner.class)
public class ProfileHomeJobsTest {

    @Test
    public void profileSetupSavesTheProfileThenShowsHome() throws Exception {
        AppHost.freshProcess(); // no user left by an earlier test
        // Unlike the other tests, the account is made with a null first argument; the wizard's
        // gender step supplies it, and the final check expects f.
        AppHost.account(null, 1);
        MainActivity activity = AppHost.launch();
        AppHost.show(Constants.STATE_PROFILE_START); // where a registration ends
        activity.findViewById(R.id.profile_start_next).performClick();
        // frames runs the screen transition after each next tap, so the following step's views
        // exist before they are looked up.
        AppHost.frames(activity);
        ((EditText) activity.findViewById(R.id.profile_name_firstname)).setText("Lea");
        ((EditText) activity.findViewById(R.id.profile_name_lastname)).setText("Martin");
        activity.findViewById(R.id.profile_name_next).performClick();
        AppHost.frames(activity);
        ListView genders = activity.findViewById(R.id.profile_gender_list);
        // Position 0 of the gender list gives the f that the saved user must carry in the check
        // below.
        genders.performItemClick(genders.getChildAt(0), 0, 0);
        activity.findViewById(R.id.profile_gender_next).performClick();
        AppHost.frames(activity);
        ((RoundSlider) activity.findViewById(R.id.profile_age_slider)).setProgress(1 - 16 / 85f); // dragged to 30
        activity.findViewById(R.id.profile_age_next).performClick();
        AppHost.frames(activity);
        activity.findViewById(R.id.profile_size_next).performClick(); // 160, as offered
        AppHost.frames(activity);
        activity.findViewById(R.id.profile_weight_next).performClick(); // 60, as offered
        AppHost.frames(activity);
        // settle lets the program list load before its rows are read.
        AppHost.settle();
        ListView programs = activity.findViewById(R.id.profile_mode_list);
        // The id at position 1 is read from the adapter and passed with the click, and the saved
        // profile must hold that same id.
        long program = programs.getItemIdAtPosition(1);
        programs.performItemClick(programs.getChildAt(1), 1, program);
        activity.findViewById(R.id.profile_mode_next).performClick();
        AppHost.settle();

        assertTrue(AppHost.screen(activity) instanceof HomeFragment);
        // execute runs the call synchronously, so the user is read back from the API as the app
        // left it.
        User saved = api().getUser().execute().body();
        // All fields go into one string so a failure shows every value at once; the weight prints
        // as 60.0 because it is a floating-point field.
        assertEquals("Lea Martin f 30 160 60.0 " + program, saved.firstname + " " + saved.lastname + " " + saved.gender
                + " " + saved.age + " " + saved.height + " " + saved.weight + " " + saved.profil.programApiId);
        // Checks that the preferences hold a user as well.
        assertTrue(PreferencesManager.getInstance().retrieveUser());
    }

    @Test
    public void homeShowsDayLevelAdvicesAndMessageThenStartsTheSession() throws Exception {
        AppHost.freshProcess(); // no user left by an earlier test
        AppHost.account("f", 1);
        // One session and level 3 are sent through the API before launch, so home has them when it
        // loads.
        api().addSession(5000, 1800, 300).execute();
        api().updateLevel(3).execute();
        MainActivity activity = AppHost.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the level ring fills

        assertTrue(AppHost.screen(activity) instanceof HomeFragment);
        // The expected date uses the same pattern resource and default locale as the screen, so
        // the check holds on whatever day it runs.
        assertEquals(new SimpleDateFormat(activity.getString(R.string.home_date), Locale.getDefault()).format(new Date()),
                AppHost.text(activity, R.id.home_date));
        assertEquals("Hello Lea!", AppHost.text(activity, R.id.home_hello));
        assertEquals("3", AppHost.text(activity, R.id.home_level));
        // The progress is read only after the 3 s of clock given above for the ring to fill.
        assertEquals(0.3f, ((GradientProgressBar) activity.findViewById(R.id.home_level_progress)).getProgress(), 0.001f);
        assertEquals(activity.getString(R.string.home_text_no_session), AppHost.text(activity, R.id.home_text));
        assertEquals("Start slowly", AppHost.text(activity, R.id.home_advice_text));
        AppHost.click(activity, R.id.home_reload);
        assertEquals("Drink before you are thirsty", AppHost.text(activity, R.id.home_advice_text));
        AppHost.click(activity, R.id.home_start); // above level 1: no intro
        assertTrue(AppHost.screen(activity) instanceof SessionFragment);
    }

    @Test
    public void introVideoPlaysToItsEndThenShowsTheSession() throws Exception {
        AppHost.freshProcess(); // no user left by an earlier test
        AppHost.account("m", 1);
        MainActivity activity = AppHost.launch();
        // Every MediaPlayer source is reported as 30 000 ms long with no preparation delay, so the
        // intro completes 30 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0)); // the intro: 30 s
        AppHost.click(activity, R.id.home_start); // level 1
        assertTrue(AppHost.screen(activity) instanceof IntroSessionFragment);
        // 31 s carries the clock past the intro's end, after which the session screen replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AppHost.settle();
        // The class is compared exactly rather than with instanceof, so a subclass of
        // SessionFragment would fail.
        assertEquals(SessionFragment.class, AppHost.screen(activity).getClass());
    }

    @Test
    public void profileShowsHistoryTotalsPictureChartsAndAddsAWeight() throws Exception {
        AppHost.freshProcess(); // no user left by an earlier test
        AppHost.account("f", 1);
        // Two sessions, level 2 and a 61 kg weight are seeded before launch; the dashboard total
        // of 500 is 300 + 200, the last values passed for the two sessions.
        api().addSession(5000, 1800, 300).execute();
        api().addSession(3000, 1200, 200).execute();
        api().updateLevel(2).execute();
        api().addWeight(61f).execute();
        MainActivity activity = AppHost.launch();
        AppHost.click(activity, R.id.drawer_profile);
        assertTrue(AppHost.screen(activity) instanceof ProfileFragment);

        // dashboard: name, level, totals (first page: calories)
        assertEquals("Lea Martin", AppHost.text(activity, R.id.profile_user_name));
        assertEquals("Level 2", AppHost.text(activity, R.id.profile_user_level));
        // Page 0 of the pager is its first child.
        View totals = ((android.view.ViewGroup) activity.findViewById(R.id.profile_user_pager)).getChildAt(0);
        assertEquals("500", ((TextView) totals.findViewById(R.id.profile_user_pager_item_value)).getText().toString());
        ((ViewPager) activity.findViewById(R.id.profile_user_pager)).setCurrentItem(1);
        // Moving the pager to page 1 must select the second dot of the indicator.
        assertTrue(((ViewGroup) activity.findViewById(R.id.profile_user_pager_indicator)).getChildAt(1).isSelected());
        // timeline: the two sessions and the level
        AppHost.click(activity, R.id.profile_timeline_button);
        // getCount counts adapter items whether laid out or not: two sessions and one level change
        // make 3.
        assertEquals(3, ((ListView) activity.findViewById(R.id.profile_timeline_list)).getCount());

        // a picture from the gallery
        String path = "/sdcard/DCIM/me.jpg";
        // Registers Gallery under the media store authority, so the resolver sends the app's query
        // for the picked image to it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        AppHost.click(activity, R.id.profile_user_picture);
        // The picture tap starts an activity for a result; Robolectric records the intent and the
        // test answers it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI only needs to fall under the media authority; Gallery ignores it and
        // always returns its one path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppHost.settle();
        Bitmap picture = ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.profile_user_picture)).getDrawable()).getBitmap();
        // Robolectric records the source path of a bitmap decoded from a file, so this proves the
        // app loaded the path that Gallery returned.
        assertEquals(path, shadowOf(picture).getCreatedFromPath());

        // charts, then a weight added from the weight chart
        AppHost.click(activity, R.id.profile_charts_button);
        AppHost.click(activity, R.id.profile_charts_weight_button);
        AppHost.click(activity, R.id.profile_charts_add);
        // The add panel starts at the latest weight, the 61 kg sent before launch.
        assertEquals("61.0 kg", AppHost.text(activity, R.id.profile_add_value));
        ((RoundSlider) activity.findViewById(R.id.profile_add_slider)).setProgress(0.25f); // 41..81 at 3/4: 71
        AppHost.click(activity, R.id.profile_add_button);
        assertEquals(View.GONE, activity.findViewById(R.id.profile_add_container).getVisibility());
        List<HistoryItem> weights = api().getHistoWeight().execute().body();
        // The new weight must reach the API history as its last entry, and the user held in
        // UserModel too.
        assertEquals(71.0, weights.get(weights.size() - 1).weight, 0.001);
        assertEquals(71.0, UserModel.getInstance().getUser().weight, 0.001);

        AppHost.click(activity, R.id.actionbar_edit);
        assertTrue(AppHost.screen(activity) instanceof ProfileAgeFragment);
    }

    //================================================================================
    // Host and setup helpers
    //================================================================================

    /** The phone's media store: any picked image is the file at /sdcard/DCIM/me.jpg. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row with only the DATA column, whatever the URI, projection or selection;
         * that column's value is the file path the app reads.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/me.jpg"});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are ignored: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Shortcut to the same API service the app uses, so calls here see the app's data.
     */
    private static Brirefen api() {
        return BrirefenApi.getService();
    }

}
