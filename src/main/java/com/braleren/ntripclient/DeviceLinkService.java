/*
 * Base for services that keep a Bluetooth serial link to a device and relay messages between it
 * and bound clients. onCreate starts one thread that loops in keepLink: it connects, then hands
 * the input stream to the subclass's readDevice. On any failure it closes the socket, reports the
 * change and retries after a second. Client messages arrive on the main looper through
 * IncomingHandler, and writes go through a single-thread executor. sendToClients may be called
 * from any of these threads, so the client list is guarded by its own lock.
 */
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
 * What the two device services share: the registered clients, and the Bluetooth (RFCOMM) link to
 * the device in bluetooth_mac, reconnected when it drops. Every link state change goes to all
 * clients (205, BtState 0 none, 2 connecting, 3 connected); a link lost after it was up is 13; the
 * bytes of Common.SendCommandToBt are written to the device by one long-lived thread.
 */
public abstract class DeviceLinkService extends Service {
    static final int STATE_NONE = 0;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * Guarded by synchronizing on itself, because the main thread edits it while the link and
     * writer threads broadcast.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Uses one thread, so bytes reach the device in the order they were queued.
     */
    private final ExecutorService toDevice = Executors.newSingleThreadExecutor();
    volatile boolean running;
    private volatile int mState = STATE_NONE;
    private volatile BluetoothSocket btSocket;
    private volatile OutputStream mmOutStream;
    private Thread linkThread;

    /** Reads what the device sends until the link drops. */
    abstract void readDevice(InputStream in) throws IOException;

    /** Answers a client message this class does not; tells whether it did. */
    boolean handle(Message msg) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        linkThread = new Thread(this::keepLink, getClass().getSimpleName() + " link");
        linkThread.start();
    }

    @Override
    public void onDestroy() {
        // running goes false before the socket closes, so keepLink breaks out instead of
        // reconnecting. Closing the socket makes a blocked readDevice throw, and the interrupt
        // ends the one-second sleep.
        running = false;
        closeLink();
        linkThread.interrupt();
        toDevice.shutdownNow();
        super.onDestroy();
    }

    private void keepLink() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, the thread sends message 0 to clients and stops
        // the service instead of retrying.
        if (adapter == null || !adapter.isEnabled()) {
            sendToClients(Message.obtain(null, 0));
            stopSelf();
            return;
        }
        while (running) {
            boolean wasConnected = false;
            setState(STATE_CONNECTING);
            try {
                // The address is read again on every attempt, so a changed address takes effect on
                // the next reconnect. An invalid address makes getRemoteDevice throw; that is
                // caught like any other failure and retried a second later.
                String address = PreferenceManager.getDefaultSharedPreferences(this).getString("bluetooth_mac", "");
                btSocket = adapter.getRemoteDevice(address)
                        .createInsecureRfcommSocketToServiceRecord(UUID.fromString(NtripServerMainActivity.SPP_UUID));
                btSocket.connect();
                mmOutStream = btSocket.getOutputStream();
                // Set only after connect succeeds, so message 13 follows a lost link, never a
                // failed attempt.
                wasConnected = true;
                setState(STATE_CONNECTED);
                readDevice(btSocket.getInputStream());
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "link: " + e);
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

    private void closeLink() {
        // The fields are cleared before the socket closes, so writes that run afterwards find no
        // stream and are dropped.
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

    /** Queues bytes for the device; dropped while there is no link. */
    void writeToDevice(final byte[] bytes) {
        if (!running || bytes == null) return;
        toDevice.execute(() -> {
            // The stream is read when the task runs, not when it is queued. Bytes queued while
            // connected but run after a drop are therefore dropped too.
            OutputStream out = mmOutStream;
            if (out == null) return;
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.d(getClass().getSimpleName(), "write: " + e);
            }
        });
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

    void sendToClients(Message msg) {
        ArrayList<Messenger> clients;
        synchronized (mClients) {
            // Sends go to a copy so the lock is not held while calling out. A client whose send
            // fails is removed from the real list.
            clients = new ArrayList<>(mClients);
        }
        for (Messenger client : clients) {
            try {
                // A Message can be sent only once, so each client gets its own copy of msg.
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
            // Runs on the main thread, so registration, unregistration and a subclass's handle
            // execute there.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register
                    synchronized (mClients) {
                        // Null reply targets and repeated registrations are ignored, so a client
                        // gets each broadcast once.
                        if (msg.replyTo != null && !mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
                    }
                    break;
                case 2: // unregister
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case 7: // link state request
                    sendToClients(stateMessage());
                    break;
                case Common.MSG_SEND_TO_DEVICE:
                    writeToDevice(msg.getData().getByteArray("data"));
                    break;
                default:
                    // A code that neither this class nor the subclass claims falls through to
                    // Handler's default, which does nothing.
                    if (!handle(msg)) super.handleMessage(msg);
            }
        }
    }
}
