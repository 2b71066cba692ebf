package com.braleren.ntripclient;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

/**
 * Talks to the device through the bound service and waits for its replies.
 */
public class Common {
    /** Client to service: write the bytes under "data" to the device. */
    static final int MSG_SEND_TO_DEVICE = 15;
    /** How long a command waits for the device's reply. */
    static final long REPLY_TIMEOUT_MS = 5000;

    public static void SendCommandToBt(byte[] bytes, Messenger out, Messenger in) {
        if (out == null) {
            return;
        }
        Message msg = Message.obtain(null, MSG_SEND_TO_DEVICE);
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", bytes);
        msg.setData(bundle);
        msg.replyTo = in;
        try {
            out.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the reply with the same command bytes as the command and returns it. With no
     * reply in time it returns an empty reply: the command's header and zero bytes after it, so
     * counts and lengths read as 0.
     */
    public static byte[] GetEsp32Response(Esp32Command command, List<Esp32Command> replies) {
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        do {
            for (int i = 0; i < replies.size(); i++) {
                Esp32Command candidate = replies.get(i); // the list fills on the main thread
                if (candidate == null) continue;
                byte[] reply = candidate.parameters;
                if (reply.length > 8 && reply[4] == command.parameters[4] && reply[5] == command.parameters[5]) {
                    return reply;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() < end);
        byte[] empty = new byte[64];
        System.arraycopy(command.parameters, 0, empty, 0, 6);
        return empty;
    }

    /**
     * An action is acknowledged by a reply whose one payload byte is 1.
     */
    public static boolean GetEsp32ResponseAndVerifyItIsAck(Esp32Command command, List<Esp32Command> replies) {
        byte[] reply = GetEsp32Response(command, replies);
        return reply[8] == 1 && reply[9] == 1;
    }

    public static String ReformNumer(String number) {
        return BrowseLogActivity.ReformNumer(new String[]{number})[0];
    }
}
