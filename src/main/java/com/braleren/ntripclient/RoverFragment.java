/*
 * Drives the rover screen. It binds to SendCommandService through a pair of Messengers and tracks
 * the Bluetooth state the service reports. Its buttons open the NTRIP setup, NTRIP client or PPK
 * activities, or an info dialog. onResume sets bIsAlive, binds, and starts AskBtStateTask, which
 * polls mBTState until it reaches 3 or the fragment stops; onStop clears bIsAlive and unbinds.
 * IncomingHandler receives every service message: it updates mBTState, collects device replies in
 * responseList and enables the client button. Both launch buttons first require mock locations to
 * be allowed, and they stop the service before handing over to the next activity.
 */
package com.braleren.ntripclient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RoverFragment extends Fragment {

    Button imageViewInfo0;
    Button btnNtripSettings;
    Button btnStartNtripClient;
    Button btnStartPpk;
    TextView tvDebug;

    /**
     * Reply channel passed to the service in each message's replyTo; messages sent to it are
     * dispatched by the switch in IncomingHandler.
     */
    final Messenger inMessenger = new Messenger(new IncomingHandler((TabbedActivity) getActivity()));
    /**
     * Channel to the service; set in onServiceConnected and cleared in onServiceDisconnected, so
     * every send checks it for null first.
     */
    private Messenger outMessenger = null;
    private CustomProgressDialog progressBusy = null;
    /**
     * True from the bindService call until doUnbindService; it guards unbindService from being
     * called twice, which would throw.
     */
    boolean mIsBound;
    /**
     * Last Bluetooth state reported by the service, where 2 is connecting and 3 is connected. The
     * handler writes it and the AskBtStateTask loop reads it on a background thread; volatile
     * makes those writes visible there.
     */
    volatile int mBTState;
    int iUpdateRate;
    boolean bIsInterfaceUsb = false;
    static int ROVERTYPE_ROVER_BT_N_CLIENT = 0;
    static int ROVERTYPE_ROVER_BT = 1;
    static int ROVERTYPE_ROVER_USB = 2;
    static int ROVERTYPE_ROVER_PPK = 3;
    int roverType = ROVERTYPE_ROVER_BT_N_CLIENT;
    /**
     * Device replies appended by the handler on message 14 and checked by PrepareForV9Command.
     */
    ArrayList<Esp32Command> responseList;
    /**
     * Set in onResume and cleared in onStop; the polling loop in AskBtStateTask runs only while it
     * is true.
     */
    volatile boolean bIsAlive;
    boolean needToStopLog = false;
    private SharedPreferences settings;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_tabbed_rover, container, false);
        getActivity().setTitle(getResources().getString(R.string.alpha_rover));
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Read each time the view is created; when true, the handler leaves the NTRIP client
        // button alone on data and connect events.
        bIsInterfaceUsb = settings.getBoolean("is_interface_usb", false);

        btnNtripSettings = view.findViewById(R.id.btnNtripSettingsClient);
        btnNtripSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentNtripSettings = new Intent(getActivity(), NtripClientSetupActivity.class);
                startActivity(intentNtripSettings);
                // Removes this fragment from the support back stack once the setup activity has
                // been launched.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        btnStartNtripClient = view.findViewById(R.id.btnStartNtripClient);
        btnStartNtripClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both launch buttons share this gate; without mock location allowed, the user is
                // sent to system settings instead.
                if (isMockLocationEnabled())
                    JumpToNtripClientMainActivity(NtripClientMainActivity.class);
                else
                    showNoMockAlertAndExit();
            }
        });

        btnStartPpk = view.findViewById(R.id.btnStartPpk);
        btnStartPpk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMockLocationEnabled())
                    JumpToNtripClientMainActivity(PpkMainActivity.class);
                else
                    showNoMockAlertAndExit();
            }
        });


        imageViewInfo0 = view.findViewById(R.id.imageViewInfo0);
        imageViewInfo0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Index 0 makes ShowAlert attach the first demo link.
                ShowAlert(getActivity().getResources().getString(R.string.info0_title),
                        getActivity().getResources().getString(R.string.info0_message), 0);
            }
        });
    }

    public boolean isMockLocationEnabled() {

        boolean isMockLocation = false;
        try {
            // From Marshmallow on, mock location is an app op checked against this process's uid
            // and the given package. Earlier versions read the global secure setting, where any
            // value other than "0" counts as enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //if marshmallow
                AppOpsManager opsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.braleren.alphaplus")== AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = !android.provider.Settings.Secure.getString(getActivity().getContentResolver(), "mock_location").equals("0");
            }
        } catch (Exception e) {
            // Any failure reports mock location as disabled, because the flag is assigned only as
            // the last step of each branch. For example, a null setting makes equals throw before
            // that assignment.
            return isMockLocation;
        }
        return isMockLocation;
    }

    void showNoMockAlertAndExit() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.need_mock)
                .setMessage(R.string.no_mock_details)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the top-level system settings screen rather than a
                                // specific page.
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);

                            }
                        }).show();
    }


    void ShowAlert(final String title, final String text, final int videoIndex) {
        // Posts to the UI thread, so callers on any thread can use it.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                View alertLayout = LayoutInflater.from(getActivity())
                        .inflate(R.layout.alert_dialog, null);


                TextView tv = alertLayout.findViewById(R.id.demo);


                // The link text is 10 characters long, so each span below covers it with the range
                // 0 to 10.
                SpannableString spanString = new SpannableString("Demo Video");

                 // A negative index hides the link row and indexes 0 to 4 each pick a demo URL.
                 // Any larger index shows the text without a link.
                 if (videoIndex < 0) {
                    tv.setVisibility(View.INVISIBLE);
                } else if (videoIndex == 0) {
                    spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link0)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (videoIndex == 1) {
                    spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link1)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (videoIndex == 2) {
                    spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link2)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (videoIndex == 3) {
                    spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link3)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (videoIndex == 4) {
                    spanString.setSpan(new URLSpan(getResources().getString(R.string.demo_link4)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tv.setText(spanString);
                // LinkMovementMethod makes the URLSpan clickable inside the dialog.
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                ((TextView) alertLayout.findViewById(R.id.message)).setText(text);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setIcon(R.drawable.bulb);
                alert.setTitle(title);
                alert.setView(alertLayout);

                // The OK handler is empty, so the button only closes the dialog.
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        });
    }

    void ShowAlertOkToAskBtState(final String title, final String text) {
        // Called from the background thread of AskBtStateTask, hence the hop to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setIcon(R.drawable.bulb);
                alert.setTitle(title);
                alert.setMessage(text);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Pressing OK starts a fresh wait of about 9 s, so the prompt comes back
                        // until the link connects or the fragment stops.
                        new AskBtStateTask().execute();
                    }
                });
                alert.show();
            }
        });
    }


    public void onStop() {
        try {
            // Blocks the calling thread for one second before polling stops and the service is
            // unbound.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The AskBtStateTask loop sees this at its next check, within one 500 ms sleep.
        bIsAlive = false;

        doUnbindService();
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created here so the handler and PrepareForV9Command always have a list to use.
        responseList = new ArrayList<Esp32Command>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };


            // The first missing permission triggers a request for the whole set with code 100,
            // then returns and skips the second check.
            for (String strPer : PERMISSIONS) {
                if (getActivity().checkSelfPermission(strPer) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(PERMISSIONS, 100);
                    return;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };


            for (String strPer : PERMISSIONS) {
                if (getActivity().checkSelfPermission(strPer) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(PERMISSIONS, 101);
                    return;
                }
            }
        }
    }

    public void onResume() {
        bIsAlive = true;
        super.onResume();
        doBindService();
        // Started after bIsAlive is set, because the task's loop exits at once while the flag is
        // false.
        new AskBtStateTask().execute();
    }

    public boolean PrepareForV9Command() {
        System.out.println("=====PrepareForV9Command");
        // Five-byte payload sent as a command of type 1; its byte values are passed as given.
        byte fakeArray[] = {0, 12, 0, 0, 0};
        Esp32Command Command = new Esp32Command(0, (byte) 1, fakeArray.length, fakeArray);
        // Cleared before sending, so replies to earlier commands cannot be matched against this
        // one.
        responseList.clear();
        Common.SendCommandToBt(Command.parameters, outMessenger, inMessenger);
        // The result comes from checking responseList, which the handler fills on message 14 as
        // replies arrive on inMessenger.
        return Common.GetEsp32ResponseAndVerifyItIsAck(Command, responseList);
    }

    void JumpToNtripClientMainActivity(Class<?> activityToOpen) {

        // The service is stopped before the next activity opens.
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
        startActivity(new Intent(getActivity(), activityToOpen));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    void informOfServiceThreadSuicide() {
        // Reaction to message 0: unbind first, then stop the service by class.
        doUnbindService();
        getActivity().stopService(new Intent(getActivity().getBaseContext(), SendCommandService.class));
    }

    void doUnbindService() {
        if (mIsBound) {
            if (outMessenger != null) {
                try {
                    // unregister this client from the service
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void startBusyDialog() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Created on first use and reused until stopBusyDialog dismisses it and clears
                    // the field.
                    if (progressBusy == null)
                        progressBusy = CustomProgressDialog.createDialog(getActivity());
                    if (progressBusy != null)
                        progressBusy.show();
                }
            });
        } catch (Exception e) {
            System.out.println("startBusyDialog error");
            if (e != null)
                e.printStackTrace();
        }
    }

    private void stopBusyDialog() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBusy != null) {
                        progressBusy.dismiss();
                        // Clearing the field makes the next startBusyDialog build a new dialog.
                        progressBusy = null;
                    }
                }
            });
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }


    void doBindService() {

        // Establish a connection with the service.
        getActivity().bindService(new Intent(getActivity(), SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        System.out.println("Connecting...");
        // Marked bound as soon as bindService is called, before onServiceConnected runs.
        mIsBound = true;
        // If we have received the service, and hence registered with it, then now is the time to call it.
        if (outMessenger != null) {
            try {
                // test if alive, then ask for the BT state
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment. Each case reads and writes the fragment's fields directly.
     */
    class IncomingHandler extends Handler { // Handler of incoming messages from the service.
        int counter = 0;
        /**
         * Timestamp in seconds of the last connecting report, starting at handler creation.
         */
        Long tsLastTime = System.currentTimeMillis() / 1000;

        private final WeakReference<TabbedActivity> mTarget;


        IncomingHandler(TabbedActivity target) {
            mTarget = new WeakReference<>(target);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Uses the fragment's current activity rather than mTarget. After detach this is null,
            // so late messages are dropped without touching views.
            final TabbedActivity target = (TabbedActivity) getActivity();
            if (target == null)
                return;

            switch (msg.what) {
                case 14: // data received from the device
                    byte response[] = msg.getData().getByteArray("data");
                    Esp32Command command = new Esp32Command(response, response.length);
                    responseList.add(command);
                    // Over USB the button is left as it is; over Bluetooth any device reply
                    // enables it.
                    if (!bIsInterfaceUsb) {
                        btnStartNtripClient.setTextColor(getResources().getColor(R.color.colorText));
                        btnStartNtripClient.setEnabled(true);
                    }
                    System.out.println("Got data from BT RoverFragment");
                    break;

                case 3: // alive test reply
                    msg.getData();
                    break;

                case 205: // BT state changed
                    System.out.println("=====SendCommandService.MSG_BT_STATE_CHANGED===");
                    Bundle b = msg.getData();
                    mBTState = (int) b.get("BtState");
                    // Counts connecting reports that arrive less than 5 s apart. Reports 1, 2, 3
                    // and 4 s after the previous one take the counter to 1, 2, 3, then 4, which
                    // passes 3 and resets it to 0. A gap of 5 s or more also resets it.
                    if (mBTState == 2) { // connecting
                        Long tsCurrentTime = System.currentTimeMillis() / 1000;
                        if (tsCurrentTime - tsLastTime < 5)
                            counter++;
                        else
                            counter = 0;
                        tsLastTime = tsCurrentTime;

                        if (counter > 3)
                            counter = 0;
                    }

                    // A Bluetooth connection swaps the button to the play image and enables it.
                    if (mBTState == 3 && !bIsInterfaceUsb) { // connected
                        btnStartNtripClient.setBackground(getResources().getDrawable(R.drawable.play));
                        btnStartNtripClient.setEnabled(true);
                    }

                    Log.d("", String.format("BT State = %d", mBTState));
                    break;

                case 13: // device disconnected
                    // On device disconnect this fragment is popped from the back stack.
                    Log.d("jim", "will restart");
                    // The support back stack, as in JumpToNtripClientMainActivity.
                    getActivity().getSupportFragmentManager().popBackStack();

                    break;

                case 0: // service is stopping itself
                    // The service is stopping itself, so this client unbinds and stops it by
                    // class.
                    informOfServiceThreadSuicide();
                    break;
            }
        }
    }


    /**
     * Waits in the background for the link. It always returns true and onPostExecute does nothing,
     * so it acts only through ShowAlertOkToAskBtState.
     */
    public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... command_in) {
            int counter = 0;

            System.out.println("=====Start AskBtStateTask");

            // wait up to about 9 s for the BT connection (state 3), then ask the user to restart the device
            while (mBTState != 3 && bIsAlive) {
                counter++;
                // The count is checked before each sleep: 18 sleeps of 500 ms pass, then the 19th
                // pass shows the prompt and breaks out.
                if (counter > 18) {
                    ShowAlertOkToAskBtState(getActivity().getResources().getString(R.string.action_required),
                            getActivity().getResources().getString(R.string.restart_device_rover));
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Stored before sending, so the sends below go through the new binder.
            outMessenger = new Messenger(service);

            try {
                // register this client with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                msg = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg);
                msg = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared so that doBindService and doUnbindService skip sending to a service that is
            // gone; mIsBound is left as it was.
            outMessenger = null;
        }
    };

}
