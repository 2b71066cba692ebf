// Stand-in wiring, not the app's code: a Robolectric shadow of BluetoothSocket that hands each
// connected RFCOMM socket to the device stand-in (DeviceStandIn) and fails to connect while it is off.
// As on a phone, a read on a link that has dropped throws instead of returning -1.
package com.braleren.ntripclient;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ShadowDeviceSocket extends ShadowBluetoothSocket {
    private DeviceStandIn.Link link;
    private InputStream in;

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
    protected InputStream getInputStream() {
        if (in == null) {
            in = new FilterInputStream(super.getInputStream()) {
                @Override
                public int read() throws IOException {
                    return dropped(super.read());
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return dropped(super.read(b, off, len));
                }
            };
        }
        return in;
    }

    private static int dropped(int n) throws IOException {
        if (n < 0) throw new IOException("bt socket closed, read return: " + n);
        return n;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        if (link != null) link.close();
    }
}
