/*
 * Fills a list preference at construction from the bonded Bluetooth devices, showing each device's
 * name and storing its address as the selected value.
 */
package com.braleren.ntripclient;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Set;

/**
 * A {@link android.preference.Preference} that displays a
 * list of bonded devices in the system and their addresses.
 */
public class BluetoothDevicePreference extends ListPreference {

    public BluetoothDevicePreference(Context context) {
    	this(context, null);
    }
    
    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // On a device with no Bluetooth adapter, the entries are left unset.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
	        Set<BluetoothDevice> devices = adapter.getBondedDevices();
	        CharSequence[] entries = new CharSequence[devices.size()];
	        CharSequence[] entryValues = new CharSequence[devices.size()];
	        int nrOfBondedDevices = 0;
	        // Both arrays share one index, so the name at position i pairs with the address at
	        // position i. The order follows the iteration order of the bonded-device set.
	        for (BluetoothDevice device : devices) {
	        	entries[nrOfBondedDevices] = device.getName();
	        	entryValues[nrOfBondedDevices] = device.getAddress();
	        	nrOfBondedDevices++;
	        }
	        setEntries(entries);
	        setEntryValues(entryValues);
        }
    }


}
