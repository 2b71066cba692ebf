package com.braleren.ntripclient;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

public class NtripClientService extends Service {
    private static boolean isRunning = false;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()));

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
