package com.brirefen.app;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.brirefen.app.commands.api.BrirefenApi;

import io.fabric.sdk.android.Fabric;

/**
 * Main application class.
 *
 * This class allows the Application Context to be available statically using the method getAppContext()
 */
public class BrirefenApp extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        sAppContext = this;
        BrirefenApi.init();
    }

    public static Context getAppContext() {
        if (sAppContext == null) {
            throw new RuntimeException("Application context not created yet");
        }
        return sAppContext;
    }
}
