package com.selvenex.crosscursor;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): `mvn -B test -Dtest=Start`. The stand-in server starts, Robolectric
 * creates ReApp and the launcher activity from the manifest, the permissions are granted, and the
 * screen that the app ends on is written to target/screens/start.png and start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity shown = AppHost.launch(true);
        AppHost.screen(shown, "start");
        System.out.println("start: " + shown.getClass().getName() + " -> target/screens/start.png, start.txt");
    }
}
