package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's Kit: a service that Fabric.with starts.
 */
public abstract class Kit {

    // starts the kit for the application
    protected abstract void start(Context context);
}
