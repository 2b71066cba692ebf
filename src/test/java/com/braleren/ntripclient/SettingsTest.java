/*
 * Opens each settings screen from its tab's button and types into its text preferences. It then
 * picks the one bonded Bluetooth device. The base case launches the server screen and checks it
 * loaded those values, including the device name. The rover case reads the stored values back
 * under the keys the rover service uses.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

public class SettingsTest extends AppTest {

    /** Opens the settings screen from its tab's button, as the user does. */
    private <T extends PreferenceActivity> T openSettings(int tab, int button, Class<T> screen) {
        TabbedActivity tabs = Host.launch(TabbedActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        Host.pump(100);
        tabs.findViewById(button).performClick();
        // The started activity is only recorded, so it is launched from the captured Intent.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Host.launch(screen, intent);
    }

    private static void type(PreferenceActivity screen, String key, String value) {
        ((EditTextPreference) screen.findPreference(key)).setText(value);
    }

    private static void chooseDevice(PreferenceActivity screen, int index) {
        ListPreference device = (ListPreference) screen.findPreference("bluetooth_mac");
        String value = device.getEntryValues()[index].toString();
        // Runs the screen's own change listener as a user's pick would. The value is stored only
        // if the listener accepts it.
        if (device.getOnPreferenceChangeListener().onPreferenceChange(device, value)) device.setValue(value);
    }

    private static void bondDevice(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Replaces the bonded set with this one device, so index 0 always picks it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    @Test
    public void baseSettingsReachTheServerScreen() {
        bondDevice("Alpha Base", "00:11:22:33:44:55");
        PreferenceActivity screen = openSettings(R.id.navigation_base, R.id.btnNtripSettingsServer, NtripServerSetupActivity.class);
        type(screen, "ntripcasterip_server", "127.0.0.1");
        type(screen, "ntripcasterport_server", "2101");
        type(screen, "ntripstream_server", "BASE1");
        type(screen, "ntrippassword_server", "secret");
        chooseDevice(screen, 0);

        // Launched after the settings are saved, so it reads them on start.
        NtripServerMainActivity server = Host.launch(NtripServerMainActivity.class);
        assertEquals("127.0.0.1", server.serverIp);
        assertEquals("2101", server.port);
        assertEquals("BASE1", server.mountpoint);
        assertEquals("secret", server.passwordServer);
        assertEquals("00:11:22:33:44:55", server.strAddress);
        // The name comes from the bonded device, not from anything typed.
        assertEquals("Alpha Base", server.strName);
    }

    @Test
    public void roverSettingsAreStoredUnderTheServiceKeys() {
        bondDevice("Alpha Rover", "00:11:22:33:44:66");
        PreferenceActivity screen = openSettings(R.id.navigation_rover, R.id.btnNtripSettingsClient, NtripClientSetupActivity.class);
        type(screen, "ntripcasterip", "127.0.0.1");
        type(screen, "ntripcasterport", "2101");
        type(screen, "ntripstream", "BASE1");
        type(screen, "ntripusername", "user");
        type(screen, "ntrippassword", "pass");
        chooseDevice(screen, 0);

        // These keys carry no _server suffix and are the same keys RoverRig writes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertEquals("127.0.0.1", prefs.getString("ntripcasterip", ""));
        assertEquals("2101", prefs.getString("ntripcasterport", ""));
        assertEquals("BASE1", prefs.getString("ntripstream", ""));
        assertEquals("user", prefs.getString("ntripusername", ""));
        assertEquals("pass", prefs.getString("ntrippassword", ""));
        assertEquals("00:11:22:33:44:66", prefs.getString("bluetooth_mac", ""));
    }
}
