package com.braleren.ntripclient;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here: launches TabbedActivity as the launcher does,
 * prints what the screen shows and saves a screenshot to target/start-screenshot.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        Host.pump(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===");
        for (String text : Host.texts(root)) System.out.println(text);
        File png = new File("target/start-screenshot.png");
        Host.screenshot(root, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        Host.stop();
    }
}
