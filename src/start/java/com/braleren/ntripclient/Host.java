package com.braleren.ntripclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric: what a phone gives an app and
 * Robolectric does not by itself. Bound services are created for real (robolectric.bindRealServices),
 * permissions are granted, external storage is mounted, the Bluetooth adapter is on, no network is
 * reported (so osmdroid fetches no tiles), and the main looper is run while background threads work.
 */
public final class Host {
    private static ExecutorService asyncTasks;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    private Host() {
    }

    public static void prepare() {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        File storage = ShadowEnvironment.addExternalDir("storage" + System.nanoTime()); // fresh for each run
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // AsyncTask's serial executor outlives a test; each run gets its own, still serial, as
        // the default executor (a task sent to AsyncTask.THREAD_POOL_EXECUTOR runs beside it).
        asyncTasks = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        });
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
                ReflectionHelpers.ClassParameter.from(Executor.class, asyncTasks));
    }

    /** The user's choice in the developer options: this app may (or may not) mock locations. */
    public static void allowMockLocation(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), BuildConfig.APPLICATION_ID, allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens an activity as the system does (created, started, resumed, shown). */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Another screen covers this one: it pauses and stops, as on a phone. */
    public static void cover(Activity activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) controller.pause().stop();
        }
    }

    /** The screen is built anew with its saved state, as on a rotation; returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) return (T) controller.recreate().get();
        }
        throw new IllegalArgumentException("not launched here");
    }

    /** Leaves the screens that were opened, newest first, and ends the background tasks of a run. */
    public static void stop() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                if (!launched.get(i).get().isDestroyed()) launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that already went away on its own
            }
        }
        launched.clear();
        shadowOf(Looper.getMainLooper()).idle(); // unbound services are destroyed here
        if (asyncTasks != null) asyncTasks.shutdownNow();
    }

    /** Runs the main looper for the given real time. */
    public static void pump(long millis) {
        pumpUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            // The looper's clock follows real time, so delayed messages come when they are due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts a person sees in the view tree, top to bottom. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
