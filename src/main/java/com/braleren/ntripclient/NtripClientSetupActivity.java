package com.braleren.ntripclient;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * Rover settings: the caster (host, port, mount point, user, password), the Bluetooth device and
 * the screen and logging switches, stored under the keys NtripClientService and the rover screens
 * read.
 */
public class NtripClientSetupActivity extends PreferenceActivity {

    protected int settingsResource() {
        return R.xml.ntrip_client_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(settingsResource());
        // The list stores the address; its shown name is kept beside it as bluetooth_name.
        findPreference("bluetooth_mac").setOnPreferenceChangeListener((preference, value) -> {
            ListPreference list = (ListPreference) preference;
            int index = list.findIndexOfValue((String) value);
            String name = index >= 0 && list.getEntries()[index] != null ? list.getEntries()[index].toString() : "";
            preference.getSharedPreferences().edit().putString("bluetooth_name", name).apply();
            return true;
        });
    }
}
