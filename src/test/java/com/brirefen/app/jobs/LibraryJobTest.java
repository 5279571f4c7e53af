/*
 * Drives the app's library screens through Robolectric from a signed-in home. It covers the
 * exercise catalogue down to one exercise's video, and the advice categories, list and detail,
 * with a network failure first. It also covers the encouragement settings, with a recorded sound
 * and the run's encouragement loader. Each test starts from the same setup, which resets the
 * process, registers an account on program index 2 and launches on home. Screens are reached by
 * clicks through AppHost, and AppHost.settle runs the queued work whenever a click's result loads
 * later. The row and texts helpers read lists by their laid-out children, so they see only rows a
 * layout has already produced.
 */
package com.brirefen.app.jobs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.Brirefen;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.fragments.AdviceFragment;
import com.brirefen.app.fragments.EncouragementFragment;
import com.brirefen.app.fragments.EncouragementStartFragment;
import com.brirefen.app.fragments.ExerciseFragment;
import com.brirefen.app.fragments.HomeFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.advice.Advice;
import com.brirefen.app.models.advice.AdviceModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-21: exercise catalogue, advice and encouragements, each opened from the drawer of home. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobTest {

    /**
     * Reassigned by the setup before every test, so each test drives its own freshly launched
     * activity.
     */
    private MainActivity mActivity;

    /** A saved account of the advanced program (user_programs index 2), registered on the stand-in. */
    @Before
    public void signedIn() throws IOException {
        // Must come before account and launch, so the account made next and the launched activity
        // are the only user state in the process.
        AppHost.freshProcess(); // no user left by an earlier test
        AppHost.account("f", 2);
        mActivity = AppHost.launch();
        // The failure message is the current screen's string form, which tells which screen came
        // up instead of home.
        assertTrue(String.valueOf(AppHost.screen(mActivity)), AppHost.screen(mActivity) instanceof HomeFragment);
    }

    @Test
    public void exerciseCatalogue() {
        AppHost.click(mActivity, R.id.drawer_exercises);
        ViewGroup categories = mActivity.findViewById(R.id.exercise_list_view);
        // Category labels in display order, read from each row's label view.
        assertEquals(List.of("Warm-up", "Stretching", "Core strength"), texts(categories, R.id.exercise_list_item_label));

        row(categories, "Warm-up").performClick();
        // The category click opens its detail asynchronously; settle runs the queued work before
        // the detail views are read.
        AppHost.settle();
        assertEquals("Warm-up", AppHost.text(mActivity, R.id.exercise_detail_label));
        // The detail rows are themselves TextViews, so texts takes each row whole and the label id
        // 0 passed below is never looked up.
        ListView exercises = mActivity.findViewById(R.id.exercise_detail_list);
        // arm circles are not for the advanced program
        assertEquals(List.of("High knees", "Butt kicks"), texts(exercises, 0));

        // Position 1 is the second row, the one found by its text, and the item id passed with the
        // click is 0.
        exercises.performItemClick(row(exercises, "Butt kicks"), 1, 0);
        AppHost.settle();
        assertTrue(AppHost.screen(mActivity) instanceof ExerciseFragment);
        assertEquals("Butt kicks", AppHost.text(mActivity, R.id.exercise_title));
        assertEquals("Legs | Stay light on your feet.", AppHost.text(mActivity, R.id.exercise_details));
        AppHost.click(mActivity, R.id.exercise_video_play_button);
        // Under Robolectric a VideoView reports playing once it is started, so this checks that
        // the play button started it and hid the preview.
        assertTrue(((android.widget.VideoView) mActivity.findViewById(R.id.exercise_video)).isPlaying());
        assertEquals(View.GONE, mActivity.findViewById(R.id.exercise_video_preview).getVisibility());
    }

    @Test
    public void advice() {
        // no network: the wait ends with a message
        Brirefen api = BrirefenApi.getService();
        // Swaps the service held by the API singleton for one built on a local address where
        // nothing answers, so the category request fails; the original, saved just before, is put
        // back right after the checks.
        ReflectionHelpers.setField(BrirefenApi.getInstance(), "mBrirefen", new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Brirefen.class));
        AppHost.click(mActivity, R.id.drawer_advices);
        // The failure path must hide the progress spinner and show the generic error toast, not
        // leave the wait running.
        assertEquals(View.GONE, mActivity.findViewById(R.id.advice_categories_progress).getVisibility());
        assertEquals(mActivity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        // Restoring the service here lets the second drawer click below load the categories
        // normally.
        ReflectionHelpers.setField(BrirefenApi.getInstance(), "mBrirefen", api);

        AppHost.click(mActivity, R.id.drawer_advices);
        ViewGroup categories = mActivity.findViewById(R.id.advices_categories_recycler);
        assertEquals(List.of("Running form", "Food and drink", "Rest and recovery"), texts(categories, R.id.advice_category_item_title));

        row(categories, "Running form").performClick();
        AppHost.settle();
        ViewGroup advices = mActivity.findViewById(R.id.advice_list_recycler);
        // only the advices of the user's program (2)
        assertEquals(List.of("Keep a steady rhythm"), texts(advices, R.id.advice_list_item_text));
        // its row, bound again to an advice without a picture, shows none
        RecyclerView list = (RecyclerView) advices;
        // Child 0 is the only row, the one holding the single advice listed above.
        ImageView picture = list.getChildAt(0).findViewById(R.id.advice_list_item_image);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        // Index 2 of the first category's advices is the advice this row shows, since the filtered
        // list keeps only that one.
        Advice shown = AdviceModel.getInstance().getCategories().get(0).advices.get(2);
        Advice.AdviceMedia media = shown.media;
        shown.media = null;
        // Rebinding through the adapter reruns the row binding with media null; the drawable must
        // be cleared rather than left over from the earlier binding.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0);
        assertNull(picture.getDrawable());
        // The media is restored so the detail screen opened next still has its picture.
        shown.media = media;

        row(advices, "Keep a steady rhythm").performClick();
        AppHost.settle();
        assertTrue(AppHost.screen(mActivity) instanceof AdviceFragment);
        assertEquals("Keep a steady rhythm", AppHost.text(mActivity, R.id.advice_title));
        assertTrue(AppHost.text(mActivity, R.id.advice_text).startsWith("Short, quick strides"));
        assertTrue(((ImageView) mActivity.findViewById(R.id.advice_image)).getDrawable() instanceof BitmapDrawable);
        AppHost.click(mActivity, R.id.advice_more_button);
        // The more button starts a view intent for a browser; Robolectric records it without
        // starting anything.
        Intent browse = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The port is left open in the pattern; only the local host and the path of advice 3's
        // page are fixed.
        assertTrue(browse.getDataString(), browse.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/media/advices/3\\.html"));
    }

    @Test
    public void encouragements() {
        AppHost.click(mActivity, R.id.drawer_encouragements);
        assertTrue(AppHost.screen(mActivity) instanceof EncouragementStartFragment);
        AppHost.click(mActivity, R.id.encouragement_start_button);
        assertTrue(AppHost.screen(mActivity) instanceof EncouragementFragment);
        // The switch starts off for a fresh account, and one click turns the stored preference on.
        assertFalse(PreferencesManager.getInstance().isEncouragementEnabled());
        AppHost.click(mActivity, R.id.encouragement_switch);
        assertTrue(PreferencesManager.getInstance().isEncouragementEnabled());

        // bundled sounds: preview one, switch another off
        ListView stars = mActivity.findViewById(R.id.stars_encouragement_list);
        View player = row(stars, "Well done!").findViewById(R.id.stars_encouragement_item_player_button);
        player.performClick();
        // The player button toggles its selected state with playback: the first click starts the
        // preview, the second stops it.
        assertTrue(player.isSelected());
        player.performClick();
        assertFalse(player.isSelected());
        row(stars, "Keep going!").findViewById(R.id.stars_encouragement_item_switch).performClick();
        // settle runs the work the switch queued before the next screen is opened.
        AppHost.settle();

        // own recording: 30 s countdown, then saved under a title, played and deleted
        AppHost.click(mActivity, R.id.encouragement_mine_button);
        // Recording needs the microphone permission and mounted external storage; both are set
        // before the record tap so the tap finds them in place.
        shadowOf((Application) mActivity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the countdown runs on the clock: no settle until it ends
        mActivity.findViewById(R.id.my_encouragement_record_button).performClick();
        // idle runs only what is due now without moving the clock, so the label still shows the
        // full count before any second passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30 s", AppHost.text(mActivity, R.id.my_encouragement_press_label));
        // 31 s moves the clock one second past the 30 s countdown, so its end has run and the save
        // dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.my_encouragement_save_edit)).setText("Go Ann");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving stores the recording under the typed title; settle lets the list refresh before
        // its rows are read.
        AppHost.settle();
        ListView mine = mActivity.findViewById(R.id.my_encouragement_list);
        View recording = row(mine, "Go Ann");
        assertEquals("30 s", ((TextView) recording.findViewById(R.id.my_encouragement_item_duration)).getText().toString());
        View play = recording.findViewById(R.id.my_encouragement_item_player_button);
        play.performClick();
        assertTrue(play.isSelected());
        play.performClick();
        assertFalse(play.isSelected());
        recording.findViewById(R.id.my_encouragement_item_delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting asks for confirmation; the positive button confirms it, and after settle the
        // list has no rows left.
        AppHost.settle();
        assertEquals(0, mine.getChildCount());

        // the run's encouragement loader sees the active sounds only
        Intent run = new Intent(Constants.ACTION_CHANGE_STATE).putExtra(Constants.EXTRA_STATE, Constants.STATE_SESSION_RUN);
        // Sending the run state on the local broadcast manager moves the app into the run, and
        // settle lets the new screen create its loaders.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(run);
        AppHost.settle();
        List<String> paths = new ArrayList<>();
        // loadInBackground is called directly on the loader with id 90, so the query runs
        // synchronously on the test thread, and try-with-resources closes the cursor.
        try (Cursor cursor = ((CursorLoader) AppHost.screen(mActivity).getLoaderManager().<Cursor>getLoader(90)).loadInBackground()) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("path")));
            }
        }
        // Only the bundled sounds still switched on come back, in the cursor's order; the one
        // switched off above and the deleted recording are absent.
        assertEquals(List.of("enc_well_done", "enc_almost_there", "enc_breathe"), paths);
    }

    /** The row of a list that shows this text. */
    private static View row(ViewGroup list, String text) {
        // Only direct children are searched, so in an adapter view only laid-out rows can match.
        // findViewsWithText matches contained text case-insensitively, so the first row containing
        // the text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        // Putting the list in the message shows which list was searched when no row matches.
        throw new AssertionError("no row " + text + " in " + list);
    }

    /** The label of each row of a list (the row itself when it is the label). */
    private static List<String> texts(ViewGroup list, int labelId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A child that is itself a TextView is taken as the label; otherwise labelId is looked
            // up inside it, and a row without that id ends in a NullPointerException.
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(labelId))).getText().toString());
        }
        return texts;
    }
}
