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
import android.view.View;

import com.brirefen.app.commands.UserDataService;
import com.brirefen.app.services.RunService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import apistub.ApiServer;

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

    /** A new process: no singleton survives from an earlier run, and RunService is ready to bind. */
    public static Application freshProcess() {
        for (String name : new String[]{"models.UserModel", "models.PreferencesManager", "models.session.SessionModel",
                "models.advice.AdviceModel", "models.BackgroundModel", "models.StatsManager"}) {
            try {
                java.lang.reflect.Field field = Class.forName("com.brirefen.app." + name).getDeclaredField("sInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Application app = (Application) BrirefenApp.getAppContext();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunService.class),
                Robolectric.setupService(RunService.class).onBind(null));
        return app;
    }

    /** Starts the app as the launcher does and lets it settle. */
    public static ActivityController<MainActivity> launch() {
        startApi();
        freshProcess();
        // the device plays any sound or video: one second long, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper, background work and the services the app starts until nothing is left for a while. */
    public static void settle() {
        settle(1500);
    }

    public static void settle(long quietMillis) {
        ShadowApplication app = shadowOf((Application) BrirefenApp.getAppContext());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                busy = true;
                if (UserDataService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildIntentService(UserDataService.class, started).create().handleIntent();
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            SystemClock.sleep(20);
        }
    }

    /** The screen that the host shows now. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** A GPS fix from the device. */
    public static void gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        Context context = BrirefenApp.getAppContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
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
