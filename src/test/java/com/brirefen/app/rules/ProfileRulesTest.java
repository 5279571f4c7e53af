/*
 * Drives the profile screens of MainActivity through AppHost against the API: the age, size and
 * weight steps, the program choice with its level reset, and the add-weight panel. It also tests
 * ChartView drawing and touch, and the photo orientation handled by BitmapUtils. api() makes sure
 * an account exists, creating one after a fresh process when no email is stored, and launch()
 * opens the app on top of it. Sliders are moved with drag(), which turns a clockwise fraction into
 * RoundSlider progress. Screen changes are waited for with AppHost.settle() or frames().
 */
package com.brirefen.app.rules;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brirefen.app.AppHost;
import com.brirefen.app.BrirefenApp;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.Brirefen;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.database.WorkoutProvider;
import com.brirefen.app.fragments.HomeFragment;
import com.brirefen.app.fragments.ProfileModeFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.user.HistoryItem;
import com.brirefen.app.models.user.User;
import com.brirefen.app.uis.ChartView;
import com.brirefen.app.uis.RoundSlider;
import com.brirefen.app.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile: its steps' sliders, the program step's level reset, the add-weight panel, its chart and the touched value, a turned photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void stepsShowTheSavedValuesAndSaveWhatTheSliderGives() throws Exception {
        MainActivity activity = launch();
        AppHost.show(Constants.STATE_PROFILE_AGE); // as the profile's edit action opens it
        // The step shows the value stored in the account that api() created.
        assertEquals("30", AppHost.text(activity, R.id.profile_age_value));
        // Half a turn moves the age from 30 to 57, and Next stores the shown value in the user
        // model.
        drag(activity, R.id.profile_age_slider, 0.5f);
        assertEquals("57", AppHost.text(activity, R.id.profile_age_value));
        next(activity, R.id.profile_age_next);
        assertEquals("165", AppHost.text(activity, R.id.profile_size_value));
        drag(activity, R.id.profile_size_slider, 0.25f);
        next(activity, R.id.profile_size_next);
        assertEquals("61", AppHost.text(activity, R.id.profile_weight_value));
        drag(activity, R.id.profile_weight_slider, 1f);
        next(activity, R.id.profile_weight_next);
        User user = UserModel.getInstance().getUser();
        // The three steps end with age 57, height 150 from a quarter turn and weight 160.0 from a
        // full turn.
        assertEquals("57 150 160.0", user.age + " " + user.height + " " + user.weight);
    }

    @Test
    public void anotherProgramResetsTheLevelAndTheSameOneKeepsIt() throws Exception {
        // Level 4 makes the later reset to 1 visible.
        api().updateLevel(4).execute(); // before the start: synced into the phone's history
        MainActivity activity = launch();
        AppHost.show(Constants.STATE_PROFILE_MODE);
        AppHost.settle();
        ListView programs = activity.findViewById(R.id.profile_mode_list);
        // Takes position 1 when row 0 has id 1 and position 0 otherwise, so the chosen row never
        // has id 1.
        int other = programs.getItemIdAtPosition(0) == 1 ? 1 : 0;
        long chosen = programs.getItemIdAtPosition(other);
        programs.performItemClick(programs.getChildAt(other), other, chosen);
        // the API refuses the first try (a stale password): next tries the level reset again
        String hash = PreferencesManager.getInstance().getEncodedPassword();
        // A wrong hash makes the API refuse the request, so the screen must stay on
        // ProfileModeFragment.
        PreferencesManager.getInstance().setEncodedPassword("stale");
        AppHost.click(activity, R.id.profile_mode_next);
        assertTrue(AppHost.screen(activity) instanceof ProfileModeFragment);
        PreferencesManager.getInstance().setEncodedPassword(hash);
        AppHost.click(activity, R.id.profile_mode_next);
        assertTrue(AppHost.screen(activity) instanceof HomeFragment);
        // Home shows level 1 after the change, and both the API's user and its last level-history
        // item agree.
        assertEquals("1", AppHost.text(activity, R.id.home_level));
        assertEquals(chosen, api().getUser().execute().body().profil.programApiId);
        List<HistoryItem> levels = api().getHistoLevel().execute().body();
        assertEquals(1, levels.get(levels.size() - 1).level);
        // Program changes are type 2 rows at level 1, and the failed first try must not have
        // written one.
        try (Cursor changes = activity.getContentResolver().query(WorkoutProvider.HISTO_URI, null, "type=? AND level=?", new String[]{"2", "1"}, null)) {
            assertEquals(1, changes.getCount()); // one program change in the timeline, though tried twice
        }

        // Next without a new selection keeps the same program, so the API's level history gains no
        // item.
        AppHost.show(Constants.STATE_PROFILE_MODE);
        AppHost.settle();
        AppHost.click(activity, R.id.profile_mode_next);
        assertTrue(AppHost.screen(activity) instanceof HomeFragment);
        assertEquals(levels.size(), api().getHistoLevel().execute().body().size());

        // left while the profile is sent: no error on the screen left behind
        AppHost.show(Constants.STATE_PROFILE_MODE);
        AppHost.settle();
        // performClick without settling leaves the request in flight when back is pressed.
        activity.findViewById(R.id.profile_mode_next).performClick();
        activity.onBackPressed();
        AppHost.settle();
        assertTrue(AppHost.screen(activity) instanceof HomeFragment);
    }

    @Test
    public void addedWeightIsRoundedToOneDecimal() throws Exception {
        MainActivity activity = launch();
        AppHost.click(activity, R.id.drawer_profile);
        AppHost.click(activity, R.id.profile_charts_weight_button);
        AppHost.click(activity, R.id.profile_charts_add);
        // The panel's range is 41..81, so 0.556 of a turn gives 41 + 40 × 0.556 = 63.24, shown and
        // sent as 63.2.
        drag(activity, R.id.profile_add_slider, 0.556f); // 41..81: 63.24
        assertEquals("63.2 kg", AppHost.text(activity, R.id.profile_add_value));
        AppHost.click(activity, R.id.profile_add_button);
        List<HistoryItem> weights = api().getHistoWeight().execute().body();
        assertEquals(63.2, weights.get(weights.size() - 1).weight, 1e-9);
        // The local weight row, type 3, also holds the rounded value.
        try (Cursor row = activity.getContentResolver().query(WorkoutProvider.HISTO_URI, new String[]{"weight"}, "type=3", null, null)) {
            assertTrue(row.moveToLast());
            assertEquals(63.2, row.getDouble(0), 1e-5);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weightChartShowsAnAddedWeightAsAReloadedChartWould() {
        // Both charts are drawn at the same size and compared pixel by pixel, which checks that
        // addValue leaves the same state as setValues with the longer list.
        ChartView added = new ChartView(BrirefenApp.getAppContext());
        added.setValues(new ArrayList<>(Arrays.asList(61f, 61f)));
        added.addValue(55f);
        ChartView reloaded = new ChartView(BrirefenApp.getAppContext());
        reloaded.setValues(new ArrayList<>(Arrays.asList(61f, 61f, 55f)));
        assertTrue(picture(added).sameAs(picture(reloaded)));
    }

    @Test
    public void touchedChartShowsTheValueUnderTheFinger() {
        ChartView chart = new ChartView(BrirefenApp.getAppContext());
        chart.setInteractive(true);
        // A width of 300 and four values put the points at x = 0, 100, 200 and 300.
        chart.setValues(new ArrayList<>(Arrays.asList(1f, 2f, 3f, 4f))); // points 100 px apart on 300 px
        picture(chart);
        // A touch at x = 150 lies halfway between the values 2 and 3, so the label must read 2.5.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
        List<String> texts = new ArrayList<>();
        // The canvas subclass records every drawText call instead of drawing, so the shown labels
        // can be checked.
        chart.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertTrue(texts.toString(), texts.contains(String.format("%.1f", 2.5f)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenTurnedComesOutUprightNotMirrored() throws Exception {
        // 40 x 20 with a red top-left quarter, tagged by the camera: turn 270 degrees to show it
        Bitmap taken = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers columns 0..19 and rows 0..9 of the 40 × 20 image.
        new Canvas(taken).drawRect(0, 0, 20, 10, red);
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The orientation tag is written into the saved JPEG, the way a camera records it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();

        // The 100 × 100 bound is larger than the image, so only the turn changes its size: 40 × 20
        // becomes 20 × 40.
        Bitmap shown = BitmapUtils.getScaledBitmap(photo.getPath(), new Point(100, 100));
        assertEquals(20, shown.getWidth());
        // the red quarter turns to the bottom left; mirrored, it would lie at the bottom right
        assertTrue(Color.red(shown.getPixel(5, 30)) > 200 && Color.blue(shown.getPixel(5, 30)) < 50);
    }

    //================================================================================
    // Host and setup helpers
    //================================================================================

    private static Bitmap picture(View view) {
        // Measures the view and lays it out at 300 × 200 before drawing, so it draws at a known
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Brirefen api() throws IOException {
        // An empty email means this process's preferences hold no account.
        if (PreferencesManager.getInstance().getEmail().isEmpty()) {
            AppHost.freshProcess(); // no user left by an earlier test
            AppHost.account("f", 1);
        }
        return BrirefenApi.getService();
    }

    /** A signed-in user with a full profile (created on first use of the API), at home. */
    private static MainActivity launch() throws IOException {
        api();
        return AppHost.launch();
    }

    /** A finger takes the slider's thumb to this fraction of a turn clockwise from 12 o'clock. */
    private static void drag(MainActivity activity, int id, float turn) {
        ((RoundSlider) activity.findViewById(id)).setProgress(1 - turn);
    }

    /** Next on a profile step, then the step's exit animation. */
    private static void next(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the activity's frames so the step's exit animation ends and the next step shows
        // before its value is read.
        AppHost.frames(activity);
    }

}
