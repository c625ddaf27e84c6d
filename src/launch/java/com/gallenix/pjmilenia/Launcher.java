package com.gallenix.pjmilenia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): launches the app in Robolectric through AppHost, prints
 * what the screen shows and writes a screenshot, target/screenshot.png unless -Dscreenshot names
 * another file. It runs as a JUnit class only because Robolectric starts that way; the test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        System.out.println(host.describe());
        // A relative path is resolved against the working directory the run starts in.
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        host.screenshot(screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
