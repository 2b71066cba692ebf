/*
 * Base class for the rover tests. Before each test it sets up a rover receiver at a fixed position
 * with a 250 ms epoch and a caster expecting a rover login. It then stores the rover settings and
 * allows mock locations. After each test it closes the base feed, if one was started, and the
 * caster. Its helpers start the base stream, open a screen from the Rover tab, and wait for a
 * Fixed RTK run.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Closeable;
import java.util.Arrays;

/** The rover's world: the device stand-in as receiver and a base feeding the caster stand-in. */
public abstract class RoverRig extends AppTest {
    static final double LAT = 25.0330, LON = 121.5654, ALT = 12.5;
    /**
     * The base sits 0.009° north of the rover on the same longitude.
     */
    static final double BASE_LAT = 25.0420, BASE_LON = 121.5654;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    DeviceStandIn device;
    CasterStandIn caster;
    Closeable base;

    @Before
    public void standIns() throws Exception {
        // The logs folder lives under the TemporaryFolder rule, which deletes it after each test.
        device = new DeviceStandIn("Alpha", "00:11:22:33:44:55", folder.newFolder("logs")).install();
        device.receiver = DeviceStandIn.Receiver.ROVER;
        device.epochMillis = 250;
        device.latitude = LAT;
        device.longitude = LON;
        device.altitude = ALT;
        // The rover logs in as "rover" with the password given to settings, so only "pass" matches
        // the caster.
        caster = new CasterStandIn("BASE1", "secret", "rover", "pass");
        // Must come after the device and caster are created, since it reads the device address and
        // the caster's port.
        settings("pass");
        Host.allowMockLocation(true);
    }

    @After
    public void closeStandIns() throws Exception {
        // base is set only when a test called startBase.
        if (base != null) base.close();
        caster.close();
    }

    /** What the user typed in the Rover settings. */
    void settings(String password) {
        // commit writes synchronously, so the values are stored before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ntripcasterip", "127.0.0.1").putString("ntripcasterport", String.valueOf(caster.port()))
                .putString("ntripstream", "BASE1").putString("ntripusername", "rover").putString("ntrippassword", password)
                .putString("bluetooth_mac", device.address).commit();
    }

    void startBase() throws Exception {
        // The returned Closeable is what closeStandIns uses to stop this feed.
        base = caster.source(DeviceStandIn.Rtcm.frame1005(BASE_LAT, BASE_LON, 30), 200);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Rover tab, then its start (or PPK) button once the device is linked, as the user does. */
    <T extends android.app.Activity> T startFromTab(int button, Class<T> screen) {
        TabbedActivity tabs = Host.launch(TabbedActivity.class);
        Button start = tabs.findViewById(R.id.btnStartNtripClient);
        assertTrue(Host.pumpUntil(start::isEnabled, 5000));
        tabs.findViewById(button).performClick();
        // The started activity is only recorded, so the test launches it itself from the captured
        // Intent.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Host.cover(tabs);
        return Host.launch(screen, intent);
    }

    NtripClientMainActivity fixedRover() throws Exception {
        startBase();
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        // Starts the base before launching, then allows up to 20000 ms for Fixed RTK.
        assertTrue(Host.pumpUntil(() -> text(rover, R.id.textFix).startsWith("Fixed RTK"), 20000));
        return rover;
    }

    static AlertDialog alert() {
        // Returns the most recently shown dialog, or null if none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
