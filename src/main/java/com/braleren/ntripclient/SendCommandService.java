package com.braleren.ntripclient;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the Bluetooth (RFCOMM) link to the device in bluetooth_mac for the tabs and the log
 * browser. It reconnects when the link drops, reports each link state change to every registered
 * client (205, BtState 0 none, 2 connecting, 3 connected), writes the bytes clients send through
 * Common.SendCommandToBt and hands every reply frame of the device back to the clients (14).
 */
public class SendCommandService extends Service {
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile int mState = STATE_NONE;
    private volatile boolean running;
    private volatile BluetoothSocket btSocket;
    private volatile OutputStream mmOutStream;
    private Thread linkThread;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        linkThread = new Thread(this::keepLink, "SendCommandService link");
        linkThread.start();
    }

    @Override
    public void onDestroy() {
        running = false;
        closeLink();
        linkThread.interrupt();
        writer.shutdownNow();
        super.onDestroy();
    }

    private void keepLink() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            sendToClients(Message.obtain(null, 0));
            stopSelf();
            return;
        }
        while (running) {
            boolean wasConnected = false;
            setState(STATE_CONNECTING);
            try {
                String address = PreferenceManager.getDefaultSharedPreferences(this).getString("bluetooth_mac", "");
                btSocket = adapter.getRemoteDevice(address)
                        .createInsecureRfcommSocketToServiceRecord(UUID.fromString(NtripServerMainActivity.SPP_UUID));
                btSocket.connect();
                mmOutStream = btSocket.getOutputStream();
                wasConnected = true;
                setState(STATE_CONNECTED);
                readFrames(btSocket.getInputStream());
            } catch (Exception e) {
                Log.d("SendCommandService", "link: " + e);
            }
            closeLink();
            if (!running) {
                break;
            }
            setState(STATE_NONE);
            if (wasConnected) {
                sendToClients(Message.obtain(null, 13));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Cuts the device's stream into reply frames: "strq", command (2), id, length (2, high byte
     * first), payload, CRC (4). Bytes outside a frame, such as receiver output, are skipped.
     */
    private void readFrames(InputStream in) throws IOException {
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

    private void closeLink() {
        BluetoothSocket socket = btSocket;
        btSocket = null;
        mmOutStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void setState(int state) {
        mState = state;
        sendToClients(stateMessage());
    }

    private Message stateMessage() {
        Message msg = Message.obtain(null, 205);
        Bundle bundle = new Bundle();
        bundle.putInt("BtState", mState);
        msg.setData(bundle);
        return msg;
    }

    private void sendToClients(Message msg) {
        ArrayList<Messenger> clients;
        synchronized (mClients) {
            clients = new ArrayList<>(mClients);
        }
        for (Messenger client : clients) {
            try {
                client.send(Message.obtain(msg));
            } catch (RemoteException e) {
                synchronized (mClients) {
                    mClients.remove(client);
                }
            }
        }
    }

    class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register
                    synchronized (mClients) {
                        if (msg.replyTo != null && !mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
                    }
                    break;
                case 2: // unregister
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case 3: // alive test
                    sendToClients(Message.obtain(null, 3));
                    break;
                case 7: // link state request
                    sendToClients(stateMessage());
                    break;
                case Common.MSG_SEND_TO_DEVICE:
                    final byte[] bytes = msg.getData().getByteArray("data");
                    writer.execute(() -> {
                        OutputStream out = mmOutStream;
                        if (out == null || bytes == null) return;
                        try {
                            out.write(bytes);
                            out.flush();
                        } catch (IOException e) {
                            Log.d("SendCommandService", "write: " + e);
                        }
                    });
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
