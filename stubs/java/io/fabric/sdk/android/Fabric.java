package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point: Fabric.with starts each kit given, once, for the application.
 */
public final class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                kit.start(context.getApplicationContext());
            }
        }
        return sInstance;
    }
}
