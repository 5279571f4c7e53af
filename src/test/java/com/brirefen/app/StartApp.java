package com.brirefen.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app on Robolectric against the API stand-in on
 * loopback, as a phone's launcher would, and writes the screen it reaches to a PNG.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        System.out.println("Screen: " + AppHost.screenshot(activity, "start").getPath());
    }
}
