/*
 * Checks how the tabs react to the Bluetooth link with the device named in the settings. On the
 * rover tab Start becomes enabled once the device links; on the base tab an unreachable device
 * brings up the restart alert, and its positive button makes the tab try again.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceLinkTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceStandIn device() throws Exception {
        // The device's address goes under bluetooth_mac, the key the settings screen's Bluetooth
        // list writes.
        DeviceStandIn device = new DeviceStandIn("Alpha", "00:11:22:33:44:55", folder.newFolder("logs")).install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetooth_mac", device.address).commit();
        return device;
    }

    @Test
    public void roverTabEnablesStartOnceTheDeviceIsLinked() throws Exception {
        device();
        TabbedActivity activity = Host.launch(TabbedActivity.class);
        Button start = activity.findViewById(R.id.btnStartNtripClient);
        // Start is enabled only after the link succeeds, so its state is the sign of a linked
        // device.
        assertTrue(Host.pumpUntil(start::isEnabled, 5000));
    }

    @Test
    public void baseTabAsksToRestartAnUnreachableDeviceAndRetries() throws Exception {
        DeviceStandIn device = device();
        device.on = false;
        TabbedActivity activity = Host.launch(TabbedActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_base);
        // A short pump lets the tab switch finish, so the base tab's Start button can be found.
        Host.pump(100);
        Button start = activity.findViewById(R.id.btnStartNtripServer);

        assertTrue(Host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restart_device_base), shadowOf(alert).getMessage().toString());
        // Start stays disabled while the device cannot be reached.
        assertFalse(start.isEnabled());

        // The device is turned on before the positive button is pressed, so the retry it starts
        // can succeed.
        device.on = true;
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.pumpUntil(start::isEnabled, 5000));
    }
}
