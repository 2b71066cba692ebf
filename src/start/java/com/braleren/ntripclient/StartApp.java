package com.braleren.ntripclient;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here: launches TabbedActivity as the launcher does,
 * with the device stand-in linked over Bluetooth and the settings pointed at the caster stand-in, prints what the screen shows and saves a
 * screenshot to target/start-screenshot.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        // The device stand-in, bonded and chosen in the settings as a user would.
        DeviceStandIn device = new DeviceStandIn("Alpha+ device", "00:11:22:33:44:55", new File("target/device-logs")).install();
        device.receiver = DeviceStandIn.Receiver.ROVER;
        device.latitude = 25.0330;
        device.longitude = 121.5654;
        device.altitude = 12.0;
        // The caster stand-in on a free loopback port; the Base and Rover settings point at it.
        CasterStandIn caster = new CasterStandIn("ALPHA", "secret", "rover", "pass");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetooth_mac", device.address).putString("bluetooth_name", device.name)
                .putString("ntripcasterip_server", "127.0.0.1").putString("ntripcasterport_server", String.valueOf(caster.port()))
                .putString("ntripstream_server", caster.mount).putString("ntrippassword_server", "secret")
                .putString("ntripcasterip", "127.0.0.1").putString("ntripcasterport", String.valueOf(caster.port()))
                .putString("ntripstream", caster.mount).putString("ntripusername", "rover").putString("ntrippassword", "pass")
                .commit();
        Activity activity = Host.launch(TabbedActivity.class);
        Host.pump(3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===");
        for (String text : Host.texts(root)) System.out.println(text);
        File png = new File("target/start-screenshot.png");
        Host.screenshot(root, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        Host.stop();
        caster.close();
    }
}
