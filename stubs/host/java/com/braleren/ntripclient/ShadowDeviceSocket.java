// Stand-in wiring, not the app's code: a Robolectric shadow of BluetoothSocket that hands each
// connected RFCOMM socket to the device stand-in (DeviceStandIn) and fails to connect while it is off.
package com.braleren.ntripclient;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowDeviceSocket extends ShadowBluetoothSocket {
    private DeviceStandIn.Link link;

    @Override
    @Implementation
    protected void connect() throws IOException {
        DeviceStandIn device = DeviceStandIn.current;
        if (device == null || !device.on) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        link = device.accept(getInputStreamFeeder(), getOutputStreamSink());
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        if (link != null) link.close();
    }
}
