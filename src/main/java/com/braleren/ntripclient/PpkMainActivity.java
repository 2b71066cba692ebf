/*
 * Starts, binds to and drives NtripClientService through a pair of Messengers, and reacts to the
 * service's replies. onCreate either binds a service that is already running or simulates a click
 * on the single button, whose text picks the action: "Connect" starts and binds the service, while
 * any other label runs RebootEsp32Task, which sends a reboot command through the service, waits,
 * and finishes the activity. Service messages arrive in IncomingHandler, which updates the byte
 * counter, records Bluetooth state and raises alerts. onDestroy unbinds and stops the service.
 */
package com.braleren.ntripclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PpkMainActivity extends Activity
{
    Context thisContext;
    private Boolean SaveNMEAToFile = false;
    private Boolean KeepScreenOn = false;
    DecimalFormat df = new DecimalFormat();

    /**
     * Static, and true only between onStart and onStop; showAlert and showAlertWithOkToFinish drop
     * their dialog while it is false.
     */
    static boolean active = false;
    /**
     * Set true once the service reports received bytes; this class never sets it back to false.
     */
    static boolean bCasterConnected =false;
    TextView textConnectionStatus;
    TextView textBaseStatus;
    TextView textLog;

    ToggleButton tbLog;

    Button btnService;

    /**
     * Last Bluetooth state value delivered with message 205 under the key "BtState"; only logged
     * here.
     */
    int mBTState;

    /**
     * Fetched again each time the activity shuts down, to store need_to_stop_log as true.
     */
    private SharedPreferences settings;

    /**
     * The service replies to this Messenger, attached as replyTo on registration and on later
     * requests, so its messages reach IncomingHandler.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sends made directly in
     * this class check it first.
     */
    private Messenger outMessenger = null;
    /**
     * Set true as soon as bindService is requested, before the connection completes, and cleared
     * only by doUnbindService.
     */
    boolean mIsBound;
    /**
     * Shared by both alert methods, so at most one of their dialogs shows at a time.
     */
    AlertDialog alertDialog = null;
    ArrayList<Integer> chartConstellations = new ArrayList<Integer>();

    ProgressBar progressBarDownload;
    /**
     * Progress value from 0 to 99, derived from the received byte count in IncomingHandler.
     */
    int progressBarDownloadProgress = 0;

    TextView textviewDownloadProgress;

    /**
     * Created lazily by startBusyDialog and set back to null by stopBusyDialog, so each busy
     * period gets a fresh dialog.
     */
    private CustomProgressDialog progressBusy = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        // Runs when the binding completes; after registering, it repeats the two requests
        // doBindService sends, because on a first bind outMessenger was still null when
        // doBindService ran.
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            try {
                // register this client
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);

            } catch (RemoteException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // With the Messenger gone, later null checks skip sends until the service reconnects.
            outMessenger = null;
        }
    };

    private Button.OnClickListener ListenerBtnService = new Button.OnClickListener()
    {
        public void onClick(View v) {
            // The button text is the only state this listener consults: doUnbindService and
            // CheckIfServiceIsRunning set "Connect", while doBindService sets the stop label, so a
            // click after binding takes the shutdown path.
            if ("Connect".equals(btnService.getText().toString()))
            {
                LogMessage("Starting Service");
                startService(new Intent(PpkMainActivity.this, NtripClientService.class));
                doBindService();
            }else {
                System.out.println("========Finish");
                // Same shutdown path as onBackPressed: the reboot task finishes the activity when
                // done, and the preference flag is stored at once.
                new RebootEsp32Task().execute();

                settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                settings.edit().putBoolean("need_to_stop_log", true).apply();
            }
        }
    };

    /**
     * Only prints a mode name for 0, 1, 2, 4 and 5; any other value prints nothing.
     */
    public void sendNotification(int fix_mode) {
        switch (fix_mode) {
            case 0: {
                System.out.println("===Mode "+0+"===");
                break;
            }
            case 1: {
                System.out.println("===Mode "+1+" GPS===");
                break;
            }
            case 2: {
                System.out.println("===Mode "+2+" DGPS===");
                break;
            }
            case 4: {
                System.out.println("===Mode "+4+" FixRTK===");
                break;
            }
            case 5: {
                System.out.println("===Mode "+5+" FloatRTK===");
                break;
            }
        }
    }

    /**
     * Called from IncomingHandler when the service reports its thread stopped or asks for a
     * restart; unbinding first also resets the button to "Connect".
     */
    void informOfServiceThreadSuicide() {
            doUnbindService();
            stopService(new Intent(this, NtripClientService.class));
            LogMessage("Service Stopped");
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppk);
        setTitle(R.string.ntrip_client);
        btnService=findViewById(R.id.btnDisconnectFromServer);
        btnService.setOnClickListener(ListenerBtnService);
        // Must follow the listener setup and precede the simulated click, since it sets mIsBound
        // and the button text that the click depends on.
        CheckIfServiceIsRunning();
        // The simulated click starts and binds the service; a service that was already running is
        // bound by CheckIfServiceIsRunning, and the click, which would reboot and finish, is left
        // out.
        if (!mIsBound) btnService.callOnClick();
        textConnectionStatus=findViewById(R.id.textConnectionStatus);


        progressBarDownload = findViewById(R.id.probar_download);
        // Tint the progress bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBarDownload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
        }

        textviewDownloadProgress = findViewById(R.id.textviewDownloadProgress);


        // The folder is made only when external storage is mounted, and only if it is absent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File ExternalFileDir = Environment.getExternalStorageDirectory();
            File FileDir = new File(ExternalFileDir.getAbsolutePath() + "/PolarisNtripClient/");
            if (!FileDir.exists()) {
                FileDir.mkdir();
            }
        }
        // Kept for the runnables and dialogs built inside inner classes, which need the activity
        // as a Context.
        thisContext=this;

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onStart(){
        super.onStart();
        active = true;
    }
    /**
     * Clearing active here means alerts arriving while the screen is hidden are dropped, not
     * queued.
     */
    @Override protected void onStop() {
        super.onStop();
        System.out.println("===========STOP ");
        active = false;
    }

    @Override
    public void onBackPressed() {
        System.out.println("========Finish");
        new RebootEsp32Task().execute();

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        settings.edit().putBoolean("need_to_stop_log", true).apply();
    }

    /**
     * Sends the reboot command off the UI thread, then finishes the activity from onPostExecute on
     * the UI thread.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void,Boolean > {
        @Override
        protected Boolean doInBackground(Void... params) {
            // doInBackground runs on a worker thread, which is why startBusyDialog posts its work
            // with runOnUiThread.
            startBusyDialog();
            System.out.println("=========Start RebootEsp32Task");
            byte[] parameters = new byte[0];                                                    //只是个空的。就是代表逻辑上的空
            // Empty parameter array with a declared length of 0.
            Esp32Command cmdReboot = new Esp32Command(0x0D, (byte) 0x01, 0, parameters);
            Common.SendCommandToBt(cmdReboot.parameters, outMessenger, inMessenger);
            try {
                // The three-second sleep holds back onPostExecute, so the busy dialog stays up and
                // the activity finishes only after that delay.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            // runs on ui thread
            stopBusyDialog();

            // finish leads to onDestroy, which unbinds and stops the service.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keep-screen-on flag is cleared here only when the preference asked for it.
        if (KeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        doUnbindService();
        stopService(new Intent(this, NtripClientService.class));
        LogMessage("Service Stopped");
    }




    /**
     * Returns "Version: " plus the package version name and a contact line; if the lookup throws
     * NameNotFoundException, the fallback without a version is returned.
     */
    private String SetDefaultStatusText(){
        String version="Comments? contact@mail.example";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version ="Version: "+pInfo.versionName+"\nComments? contact@mail.example";
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
    @Override
    public void onResume() {

        super.onResume();
        // Preferences are read again on every resume, so values changed while the activity was
        // paused apply when it returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SaveNMEAToFile = prefs.getBoolean("savenmeadata_rover", false);
        KeepScreenOn = prefs.getBoolean("keepscreenon", false);
        // Request 10 goes out only when a binding exists and its Messenger is live; on a first
        // start it is skipped because the connection has not completed yet.
        if (mIsBound && outMessenger!=null) {
            try {
                Message msg = Message.obtain(null, 10, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
            }
            catch (RemoteException ignored) {
            }
        }
        // Runs after onCreate, so this choice overrides the flag onCreate always sets: with
        // keepscreenon false the screen may sleep again.
        if (KeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    private void CheckIfServiceIsRunning() {
        //If the service is running when the activity starts, we want to automatically bind to it.
        if (NtripClientService.isRunning()) {
            doBindService();
        }else{
            btnService.setText("Connect");
       }
    }

    /**
     * Prepares the options menu.
     * @param menu The menu being prepared.
     * @return    always <code>true</code>.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removes the item with id 1 each time the menu is about to show.
        menu.removeItem(1);

        return true;
    }

    /**
     * Shows a text box; Save sends the trimmed text in a Bundle under "note" with message 9, and
     * Cancel closes the dialog.
     */
    private void AskUserAboutNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                Bundle bundle= new Bundle();
                bundle.putString("note", input.getText().toString().trim());
                if (outMessenger != null)
                {
                    try {
                        Message msg = Message.obtain(null, 9);
                        msg.replyTo = inMessenger;
                        msg.setData(bundle);
                        outMessenger.send(msg);
                    }
                    catch (RemoteException ignored) {
                    }
                }

                // The toast shows even when outMessenger is null and nothing was sent.
                Toast.makeText(getApplicationContext(), "Note Sent to Service", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Builds an Esp32Command with five zero parameter bytes, hands it to Common.SendCommandToBt
     * and returns true whatever the send does; the explicit zeros repeat Java's default array
     * values.
     */
    public boolean SetMuxToNullCommand(){
        System.out.println("===== SetMuxToNullCommand");
        //  byte[] 	parameters	enable:1 disable:0
        byte[] parameters = new byte[5];                                                    //NULL_MUX_Parameters 只是个空的。就是代表逻辑上的空 但是 代表逻辑上的空 会去掉 所以用个空数组吧
        parameters[0]=0;
        parameters[1]=0;
        parameters[2]=0;
        parameters[3]=0;
        parameters[4]=0;
        Esp32Command cmdSetMuxToNull = new Esp32Command(0x00, (byte) 0x01, 5, parameters);
        Common.SendCommandToBt(cmdSetMuxToNull.parameters, outMessenger,inMessenger);
        return true;
    }


    /**
     * Callable from a worker thread because the dialog work is posted to the UI thread; an
     * existing dialog is reused and shown again.
     */
    private void startBusyDialog() {
        try {
            runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    if (progressBusy == null) {
                        progressBusy = CustomProgressDialog.createDialog(thisContext);
                    }
                    if (progressBusy != null) {
                        progressBusy.show();
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            if (e != null) e.printStackTrace();
        }
    }

    /**
     * Dismisses and forgets the dialog on the UI thread; with no dialog it does nothing.
     */
    private void stopBusyDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBusy != null) {
                        progressBusy.dismiss();
                        progressBusy = null;
                    }
                }
            });
        } catch (Exception e) {
            if (e != null) e.printStackTrace();
        }
    }

    /**
     * bindService completes asynchronously, so on a first bind outMessenger is still null and
     * onServiceConnected sends the requests below later; when already connected they go out at
     * once.
     */
    void doBindService() {
        bindService(new Intent(this, NtripClientService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Changing the label away from "Connect" turns the next click into a shutdown.
        btnService.setText(getResources().getString(R.string.stop_rover));
        mIsBound = true;

        if (outMessenger!=null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            }
            catch (RemoteException ignored) {
            }
        }
    }

    void doUnbindService() {

        // Only a live binding is unbound, since unbindService on a connection that is not bound
        // throws IllegalArgumentException.
        if (mIsBound) {

            // Detach our existing connection.
            if (outMessenger != null)
            {
                try {
                    // Message 2 goes out before unbindService so the service receives it while the
                    // binding still exists.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                }
                catch (RemoteException ignored) {
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
        // The button is reset to "Connect" even when nothing was bound, so the next click starts
        // the service.
        btnService.setText("Connect");
        btnService.setVisibility(View.VISIBLE);

    }

    /**
     * OK opens the system settings and then ends the whole process with System.exit(0).
     */
    void showNoMockAlertAndExit() {
        new AlertDialog.Builder(this).setTitle(R.string.need_mock).setMessage(R.string.no_mock_details).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                //Config Mock
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                System.exit(0);
            }
        }).show();
    }
    /**
     * Posts to the UI thread; the alert is dropped while the activity is stopped or while another
     * alert from either method is showing, and OK only closes it.
     */
    void showAlert(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (active) {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Same gating as showAlert, but OK finishes the activity.
     */
    void showAlertWithOkToFinish(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (active) {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        alertDialog = new AlertDialog.Builder(thisContext).setIcon(R.drawable.bulb).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }
    private void LogMessage(String m)
    {

    }

    /**
     * Holds the activity through a WeakReference and skips every message once that reference is
     * cleared.
     */
    class IncomingHandler extends Handler {

        /**
         * Seconds since the epoch; tsLastTime records when the caster-gone alert last showed.
         */
        Long tsNow =0L;
        Long tsLastTime =0L;
        private final WeakReference<PpkMainActivity> mTarget;

        IncomingHandler(PpkMainActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            final PpkMainActivity target = mTarget.get();
            if (target != null) {
                switch (msg.what)
                {
                    // Disconnect, then a click 500 ms later; the delay lets the click see the
                    // "Connect" text the disconnect left, so it reconnects.
                    case 13:    // restart request
                    {
                        Log.d("jim", "will restart");
                        target.informOfServiceThreadSuicide();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                btnService.callOnClick();
                            }
                        }, 500);
                        break;
                    }
                    case 0:     // service thread has stopped
                    {
                        // The service's own thread has stopped, so the activity unbinds, stops it
                        // and shows "Connect".
                        target.informOfServiceThreadSuicide();
                        break;
                    }
                    case 3:     // fix status
                    {
                        break;
                    }
                    case 205:   // 表示蓝牙状态
                    {
                        Bundle b = msg.getData();
                        mBTState = (int) b.get("BtState");                         //0 ：未连接  1：正在连接  2：已连接
                        Log.d("", String.format("BT State = %d", mBTState));
                        break;
                    }
                    case 4:     // bytes received from the caster
                    {

                        int nBytes = msg.arg1;
                        // arg1 holds the byte count; the bar advances one step per 100 bytes and
                        // wraps every 10,000: 12,345 bytes gives 123, then 23.
                        progressBarDownloadProgress=nBytes/100;
                        progressBarDownloadProgress %= 100;
                        progressBarDownload.setProgress(progressBarDownloadProgress);
                        // The text shows the full count, formatted by Common.ReformNumer.
                        textviewDownloadProgress.setText(Common.ReformNumer(String.valueOf(nBytes)));
                        bCasterConnected=true;
                        break;
                    }
                    case 16:    // caster gone
                    {
                        // tsLastTime starts at 0, so the first message always shows the alert.
                        // After that, a gap must be over 15 whole seconds (at least 16) since the
                        // last alert.
                        tsNow = System.currentTimeMillis()/1000;
                        long gap = tsNow-tsLastTime;

                        System.out.println("time diff = "+ gap);

                        if (tsNow-tsLastTime>15)
                        {
                            showAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.server_gone));
                            tsLastTime =tsNow;
                        }

                        break;

                    }

                    case 5:
                    {

                        break;
                    }

                    case 17:    // mock locations not allowed
                    {
                        // The dialog's OK exits the process.
                        showNoMockAlertAndExit();
                        break;
                    }

                }
            }
        }
    }
}
