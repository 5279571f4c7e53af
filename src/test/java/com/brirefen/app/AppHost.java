package com.brirefen.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.brirefen.app.commands.UserDataService;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.fragments.SplashScreenFragment;
import com.brirefen.app.models.BackgroundModel;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.models.StatsManager;
import com.brirefen.app.models.UserModel;
import com.brirefen.app.models.advice.AdviceModel;
import com.brirefen.app.models.session.SessionModel;
import com.brirefen.app.models.user.User;
import com.brirefen.app.services.RunService;
import com.brirefen.app.utils.SecurityUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.time.Duration;

import apistub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app on Robolectric, what Android and the phone do on a device:
 * a fresh process, the API stand-in on loopback, bound and started services, the main looper,
 * GPS fixes and a picture of the screen. No app logic.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the API stand-in on the loopback port that the brirefen.api setting names (once per JVM). */
    public static void startApi() {
        try {
            ApiServer.start(URI.create(System.getProperty("brirefen.api")).getPort());
        } catch (Exception e) {
            if (!(e instanceof BindException || e.getCause() instanceof BindException)) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ActivityController<MainActivity> sController;

    /**
     * A user who registered by email on the API stand-in (password secret1), signed in on the phone; with a
     * gender, also the profile that the profile steps leave (Lea Martin, 30, 165 cm, 61 kg, this program).
     */
    public static String account(String gender, int program) throws IOException {
        startApi();
        noFacebookSession();
        String email = "user" + System.nanoTime() + "@example.com";
        String hash = SecurityUtils.hashPassword("secret1");
        assertTrue(BrirefenApi.getService().registerMail(BrirefenApi.getInstance().getRegisterMailOptions(email, hash, 0)).execute().isSuccess());
        PreferencesManager.getInstance().setEmail(email);
        PreferencesManager.getInstance().setEncodedPassword(hash);
        if (gender != null) {
            User user = UserModel.getInstance().getUser();
            user.firstname = "Lea";
            user.lastname = "Martin";
            user.gender = gender;
            user.age = 30;
            user.height = 165;
            user.weight = 61;
            user.profil.programApiId = program;
            assertTrue(BrirefenApi.getService().updateUser(BrirefenApi.getInstance().getUpdateUserOptions()).execute().isSuccess());
            PreferencesManager.getInstance().saveUser();
        }
        return email;
    }

    /** The Facebook SDK set up, with no session: the SDK keeps it in static fields from test to test. */
    private static void noFacebookSession() {
        FacebookSdk.sdkInitialize(BrirefenApp.getAppContext());
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** A new process: no singleton survives from an earlier run, and RunService is ready to bind. */
    public static void freshProcess() {
        for (Class<?> singleton : new Class<?>[]{UserModel.class, PreferencesManager.class, SessionModel.class,
                AdviceModel.class, BackgroundModel.class, StatsManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        noFacebookSession();
        // no receiver of an earlier test's activity
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = (Application) BrirefenApp.getAppContext();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunService.class),
                Robolectric.setupService(RunService.class).onBind(null));
    }

    /**
     * Starts the app as the launcher does and lets it settle, until the splash's background parsers end.
     * The device plays any sound or video for weeks, ready at once: at each loop of a looping player,
     * Robolectric's ShadowMediaPlayer schedules the next loop twice, so clips that end flood the looper.
     */
    public static MainActivity launch() {
        startApi();
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        sController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = sController.get();
        for (int i = 0; i < 100 && (i == 0 || screen(activity) instanceof SplashScreenFragment); i++) {
            settle();
        }
        return activity;
    }

    public static ActivityController<MainActivity> controller() {
        return sController;
    }

    /** Closes the app that launch started, so that its screens and loaders answer nothing later. */
    public static void close() {
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    /** Shows a screen as the fragments ask for it. */
    public static void show(String state) {
        Intent intent = new Intent(Constants.ACTION_CHANGE_STATE).putExtra(Constants.EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(BrirefenApp.getAppContext()).sendBroadcast(intent);
        settle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, background work and the services the app starts until nothing is left for a while. */
    public static void settle() {
        ShadowApplication app = shadowOf((Application) BrirefenApp.getAppContext());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                busy = true;
                if (started.getComponent() != null && UserDataService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildIntentService(UserDataService.class, started).create().handleIntent();
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            // the device's clock moves on with the real one, which background work needs
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The screen draws its frames for two seconds, as a device does: layout animations run while
     * views draw, at the frame's drawing time.
     */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < 2000; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
        }
    }

    /** The screen that the host shows now. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** A GPS fix from the device, stamped with its clocks (the platform drops a fix older than the last). */
    public static Location gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = BrirefenApp.getAppContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    /** Draws the activity's window into target/screens/NAME.png (native graphics mode) and returns the file. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
