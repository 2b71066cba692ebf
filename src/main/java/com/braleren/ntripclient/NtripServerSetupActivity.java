package com.braleren.ntripclient;

/**
 * Base settings: the caster NtripServerMainActivity streams to and the Bluetooth device.
 */
public class NtripServerSetupActivity extends NtripClientSetupActivity {

    @Override
    protected int settingsResource() {
        return R.xml.ntrip_server_settings;
    }
}
