package com.braleren.ntripclient;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the device link for the tabs and the log browser, and hands every reply frame of the
 * device back to the clients (14).
 */
public class SendCommandService extends DeviceLinkService {

    /**
     * Cuts the device's stream into reply frames: "strq", command (2), id, length (2, high byte
     * first), payload, CRC (4). Bytes outside a frame, such as receiver output, are skipped.
     */
    @Override
    void readDevice(InputStream in) throws IOException {
        byte[] pending = new byte[8192];
        int length = 0;
        while (running) {
            if (length == pending.length) {
                length = 0; // a frame this long is no reply of the device
            }
            int n = in.read(pending, length, pending.length - length);
            if (n < 0) {
                throw new IOException("link closed");
            }
            length += n;
            int start = 0;
            while (true) {
                int i = indexOfMagic(pending, start, length);
                if (i < 0) {
                    start = Math.max(start, length - 3);
                    break;
                }
                start = i;
                if (length - i < 9) {
                    break;
                }
                int total = 9 + (((pending[i + 7] & 0xff) << 8) | (pending[i + 8] & 0xff)) + 4;
                if (length - i < total) {
                    break;
                }
                byte[] frame = new byte[total];
                System.arraycopy(pending, i, frame, 0, total);
                Message msg = Message.obtain(null, 14);
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", frame);
                msg.setData(bundle);
                sendToClients(msg);
                start = i + total;
            }
            System.arraycopy(pending, start, pending, 0, length - start);
            length -= start;
        }
    }

    private static int indexOfMagic(byte[] b, int from, int to) {
        for (int i = from; i + 4 <= to; i++) {
            if (b[i] == 's' && b[i + 1] == 't' && b[i + 2] == 'r' && b[i + 3] == 'q') {
                return i;
            }
        }
        return -1;
    }

    @Override
    boolean handle(Message msg) {
        if (msg.what != 3) return false;
        sendToClients(Message.obtain(null, 3)); // alive test
        return true;
    }
}
