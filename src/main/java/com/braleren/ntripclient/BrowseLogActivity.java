/*
 * Lists the log files stored on a device reached through a Bluetooth service, erases them all on
 * request, and downloads the checked ones over a Wi-Fi socket into external storage. Bluetooth
 * commands go through SendCommandService by a pair of Messengers; IncomingHandler collects the
 * replies into responseListBt, which each task clears before sending and then reads through
 * Common. AsyncTasks started with execute() run one after another, so each step of a chain starts
 * the next from onPostExecute: binding, then listing (count, sizes, names), and for a download the
 * switch to Wi-Fi, joining the device network, accepting its socket and fetching each file. Once
 * the socket is up, commands are queued on commandList and the Service thread sends them, keeping
 * replies in responseList or streaming file bytes through an 8192-byte staging buffer to disk.
 * Flags such as isWifiInitialized, bBeforeGetClient, bDownloading and bDownloadFailed carry
 * progress between these threads.
 */
package com.braleren.ntripclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrowseLogActivity extends AppCompatActivity {
    /**
     * Staging buffer for file bytes arriving over Wi-Fi; it holds up to TEMP_CHUNK_SIZE bytes and
     * SaveDataChunk writes it to disk each time it fills and once more when a file ends.
     */
    private byte[] DataToSave = new byte[8192];
    /**
     * Number of bytes currently staged in DataToSave, from 0 to 8192; SaveDataChunk sets it back
     * to 0 after every write attempt, and a socket error also resets it so staged bytes of a
     * broken file are dropped.
     */
    private int DataToSaveIndex = 0;
    private Boolean SaveDGPSDataToFile = false;
    /**
     * Name of the file SaveDataChunk writes to; GetFileTask replaces it before each file request,
     * so staged bytes go to the file currently being read.
     */
    String fileNameToWrite = "file.dat";
    private CustomProgressDialog progressBusy = null;
    private ConnectingProgressDialog progressConnecting = null;
    private String Url;
    String[] commandIn;
    private Handler myHandler = null;
    /**
     * Bluetooth link state last reported by the service in message 205; WaitForBtReady and
     * AskBtStateTask poll it until it equals 3.
     */
    int mBTState;
    Context thisContext;
    SimpleAdapter simpleAdapter;
    List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Queue of commands to send over the Wi-Fi socket. GetFileTask and SwitchToBtTask add to it
     * from their own threads while the Service thread takes entries from the front; the
     * synchronized wrapper makes each single add and remove atomic.
     */
    List<Esp32Command> commandList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replies that the Service thread reads back over Wi-Fi for every command other than a file
     * read.
     */
    ArrayList<Esp32Command> responseList = new ArrayList<Esp32Command>();
    /**
     * Replies from the Bluetooth service, appended by IncomingHandler on the main thread; every
     * Bluetooth command clears it just before sending, so the reply Common finds there belongs to
     * that command.
     */
    ArrayList<Esp32Command> responseListBt = new ArrayList<Esp32Command>();
    /**
     * True until the first full chunk of the current file has been written; that first write
     * truncates the file and later ones append. The Service thread sets it back to true when each
     * file read begins.
     */
    boolean bHasNeverSaveDataChunk;

    /**
     * TEMP_CHUNK_SIZE is the capacity of DataToSave; WIFI_PACKAGE_SIZE sizes the Service thread's
     * receive buffer, so one socket read stages at most 4096 bytes.
     */
    final int TEMP_CHUNK_SIZE = 8192;
    final int WIFI_PACKAGE_SIZE = 4096;

    public BrowseLogActivity() {
        bHasNeverSaveDataChunk = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wifi);
        setTitle(getResources().getString(R.string.log_list));
        System.out.println("=======BrowseLogActivity Create!!!!");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Binding waits in the background for another screen to report that it has stopped, and
        // the file list is requested only after that wait and the bind.
        DoBindServiceTask bindServiceTask = new DoBindServiceTask();
        bindServiceTask.execute();

        myHandler = new Handler() {
            public void handleMessage(Message msg) {
            }
        };

        lvFiles = findViewById(R.id.lvFiles);
        btnDownloadSelected = findViewById(R.id.btnDownloadSelected);
        btnDownloadSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be checked before the file list has loaded.
                if (customAdapter == null) return;
                // A copy of the checked positions is taken, so GetFileTask can later remove
                // finished entries from its own list and hand the result back with
                // setCheckedItems.
                checkedItems = new ArrayList<>(customAdapter.getCheckedItems());
                if (!checkedItems.isEmpty()) {
                    // The first download click only starts the Wi-Fi switch. That chain ends by
                    // starting GetFileTask itself, so the flag is set at once to keep a second
                    // click from starting another switch. A switch that fails clears it again.
                    if (!isWifiInitialized) {
                        SwitchToWifiTask switchToWifiTask = new SwitchToWifiTask();
                        switchToWifiTask.execute();
                        isWifiInitialized=true;
                    } else {
                        // With Wi-Fi already up, GetFileTask reads the checked positions again
                        // from the adapter, downloads the first and chains to the rest.
                        GetFileTask getFileTask = new GetFileTask();
                        getFileTask.execute();
                    }
                }
            }
        });

        tvDownloadSelected = findViewById(R.id.tvDownloadSelected);
        tvDownloadSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be checked before the file list has loaded.
                if (customAdapter != null && customAdapter.getCheckedItems() != null) {
                    checkedItems = new ArrayList<>(customAdapter.getCheckedItems());
                    if (!checkedItems.isEmpty()) {
                        if (!isWifiInitialized) {
                            SwitchToWifiTask switchToWifiTask = new SwitchToWifiTask();
                            switchToWifiTask.execute();
                            isWifiInitialized=true;
                        } else {
                            GetFileTask getFileTask = new GetFileTask();
                            getFileTask.execute();
                        }
                    }
                }
            }
        });

        btnClearAll = findViewById(R.id.btnClearAll);
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erasing goes over Bluetooth, so it needs no Wi-Fi switch; RemoveAllTask reloads
                // the list afterwards whatever the outcome.
                RemoveAllTask removeAllTask = new RemoveAllTask();
                removeAllTask.execute();
            }
        });

        tvClearAll = findViewById(R.id.tvClearAll);
        tvClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveAllTask removeAllTask = new RemoveAllTask();
                removeAllTask.execute();
            }
        });

        btnFileBrowser = findViewById(R.id.btnFileBrowser);
        btnFileBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ListFileActivity with this screen kept below it on the back stack.
                Intent intent = new Intent(thisContext, ListFileActivity.class);
                startActivity(intent);
            }
        });

        tvFileBrowser = findViewById(R.id.tvFileBrowser);
        tvFileBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisContext, ListFileActivity.class);
                startActivity(intent);
            }
        });

        textNoFile = findViewById(R.id.textNoFile);
        textScanning = findViewById(R.id.textScanning);
        responseList = new ArrayList<Esp32Command>();

        // IncomingHandler ignores every message while thisContext is null; it is set before
        // onCreate returns, so no message delivered on the main thread sees it unset.
        thisContext = BrowseLogActivity.this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int i;
            // check permissions
            for (i = 0; i < permissions.length; i++) {
                // When write access to external storage is missing, the permission is requested
                // and the screen closes at once, so the user has to open it again after granting;
                // below API 23 the install-time grant applies.
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 101);
                    finish();
                }
            }
        }
    }

    /**
     * Copies the list into an array of the same size and order.
     */
    public static String[] GetStringArray(ArrayList<String> arr) {
        // declaration and initialise String Array
        String str[] = new String[arr.size()];
        // ArrayList to Array Conversion
        for (int j = 0; j < arr.size(); j++) {
            // Assign each value to String array
            str[j] = arr.get(j);
        }
        return str;
    }

    /**
     * Drops the first character of each entry, which for file names is the type letter; an empty
     * entry would make substring(1) throw.
     */
    public static String[] GetStringArrayWithoutFirstLetter(ArrayList<String> arr) {
        // declaration and initialise String Array
        String str[] = new String[arr.size()];
        // ArrayList to Array Conversion
        for (int j = 0; j < arr.size(); j++) {
            // Assign each value to String array
            str[j] = arr.get(j).substring(1);
        }
        return str;
    }

    /**
     * Formats each decimal byte count with three fractional digits in units of 1000: 1234567 gives
     * 1234567/1000000 = 1 and 234567/1000 = 234, so 1.234 MB; 2050000 gives fraction 50, padded to
     * 050, so 2.050 MB; 1500 gives 1.500 KB; and 7 falls to the last branch as 0.007 KB. Each
     * entry must parse as an integer or valueOf throws.
     */
    static String[] ReformNumer(String[] inputString) {
        int i = 0;
        String[] outputString = new String[inputString.length];
        for (String cellValue : inputString) {
            Integer size = Integer.valueOf(cellValue);
            if (size >= 1000000) {
                // The digits below the thousands are dropped, so the MB fraction is cut off, not
                // rounded: 1999999 shows as 1.999 MB.
                Integer fractionMB = (size % 1000000) / 1000;
                String fractionString = "";
                // Padding to three digits keeps the fraction's place value: 5 becomes 005, so 1005
                // reads 1.005 KB and not 1.5 KB.
                if (fractionMB < 10) {
                    fractionString = "00" + fractionMB.toString();
                } else if (fractionMB < 100) {
                    fractionString = "0" + fractionMB.toString();
                } else {
                    fractionString = fractionMB.toString();
                }
                outputString[i++] = (size / 1000000) + "." + fractionString + " MB";
            } else if (size >= 1000) {
                Integer fractionKB = (size % 1000);
                String fractionString = "";
                if (fractionKB < 10) {
                    fractionString = "00" + fractionKB.toString();
                } else if (fractionKB < 100) {
                    fractionString = "0" + fractionKB.toString();
                } else {
                    fractionString = fractionKB.toString();
                }
                outputString[i++] = (size / 1000) + "." + fractionString + " KB";
            } else {
                Integer fractionKB = (size % 1000);
                String fractionString = "";
                if (fractionKB < 10) {
                    fractionString = "00" + fractionKB.toString();
                } else if (fractionKB < 100) {
                    fractionString = "0" + fractionKB.toString();
                } else {
                    fractionString = fractionKB.toString();
                }
                outputString[i++] = "0." + fractionString + " KB";
            }
        }
        return outputString;
    }

    /**
     * Callable from background tasks, since the dialog is built on the UI thread. Its OK button
     * starts AskBtStateTask again, so the prompt returns every few seconds while the link stays
     * down.
     */
    void ShowAlert(String title, String Message) {
        stopBusyDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopBusyDialog();
                new AlertDialog.Builder(thisContext)
                        .setIcon(R.drawable.bulb)
                        .setTitle(title)
                        .setMessage(Message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AskBtStateTask askBtStateTask = new AskBtStateTask();
                                askBtStateTask.execute();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, taking
     * interfaces in the order the platform lists them; null means none was found or listing
     * failed. InitWifiTask polls it to tell when the phone has an address.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }

    /**
     * True from the bindService call until doUnbindService; it does not mean the connection
     * exists, which is shown by outMessenger being non-null.
     */
    boolean mIsBound;
    private Messenger outMessenger;//用來跟service講話的傳令員
    final Messenger inMessenger = new Messenger(new IncomingHandler());//用來收service傳來資料的傳令員

    /**
     * bindService connects asynchronously, so on a first bind outMessenger is still null and
     * registration happens in onServiceConnected instead. When a connection already exists, as on
     * the bind from GetWifiInfoAndSwitchToItTask, messages 3 and 7 are sent right away, the first
     * carrying inMessenger as its reply target.
     */
    void doBindService() {
        bindService(new Intent(this, SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
        System.out.println("Bind SendCommandService");
        mIsBound = true;
        if (outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 3, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);

                Message msg11 = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg11);

            } catch (RemoteException ignored) {
                System.out.println(ignored.toString());
            }
        }
    }

    /**
     * Does nothing unless a bind was made. Message 2 with inMessenger is sent while the channel
     * still works, and a failed send is ignored so the unbind always goes ahead.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (outMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            System.out.println("01  UNBind SendCommandService");
            mIsBound = false;
        }
    }

    // Sends messages or commands to the Bluetooth device
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the binder we can wrap in a Messenger.
            outMessenger = new Messenger(service);//對方的傳令員存下來，這樣才知道怎樣找到對方講話
            try {
                // Message 1 carrying inMessenger goes first so the service has a reply target
                // before messages 3 and 7 ask it for anything.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;//be able to reply to this activity
                outMessenger.send(msg);//後援幫我註冊起來

                Message msg1 = Message.obtain(null, 3, 0, 0);
                outMessenger.send(msg1);
                Message msg2 = Message.obtain(null, 7, 0, 0);
                outMessenger.send(msg2);

            } catch (RemoteException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            outMessenger = null;
        }
    };

    /**
     * Created on the main thread with the default looper, so every service message is handled
     * there; it turns messages into the state that background tasks poll.
     */
    class IncomingHandler extends Handler {  //handle the messages from BT service
        int counter = 0;
        Long tsLastTime = System.currentTimeMillis() / 1000;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (thisContext == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // Message 0 makes the activity unbind and stop SendCommandService.
                    informOfServiceThreadSuicide();
                    break;

                case 3:
                    Bundle bundle = msg.getData();
                    break;

                // Message 14 carries one raw Bluetooth reply under the key data; it is wrapped
                // with its full length and appended for the task waiting on it.
                case 14:
                    bundle = msg.getData();
                    byte[] data_recv_bt = bundle.getByteArray("data");
                    Esp32Command esp32ResponseBT = new Esp32Command(data_recv_bt, data_recv_bt.length);
                    responseListBt.add(esp32ResponseBT);
                    System.out.println("Got data from BT BrowseLogActivity");
                    break;


                // Message 205 updates mBTState; WaitForBtReady and AskBtStateTask keep waiting
                // until it becomes 3.
                case 205:
                    bundle = msg.getData();
                    mBTState = (int) (bundle.get("BtState"));
                    Log.d("", String.format("BT State = %d", mBTState));
                    break;

                // Message 13 pops the fragment back stack.
                case 13:
                    Log.d("jim", "will restart");
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    }

    /**
     * Fallback network name for InitWifiTask when no name has been saved from the device;
     * defaultPass is the fallback for the password in the same way.
     */
    static String defaultSSID = "esp32";
    static String defaultPass = "YOUR_WIFI_PASSWORD";
    static String WifiPass;
    /**
     * Set when a download click starts the Wi-Fi switch and cleared on each failure path, so the
     * next click either downloads directly or starts the switch again.
     */
    boolean isWifiInitialized = false;
    /**
     * Set once the device has acknowledged the switch to Wi-Fi; onBackPressed then sends the
     * switch back before leaving.
     */
    boolean isInWifiMode = false;
    boolean isConnectingWithWifi = false;

    /**
     * TCP port the phone listens on; the device opens the connection to the phone.
     */
    private static final int PORT = 9000;//Socket傳輸port
    /**
     * Commands sent over the Wi-Fi socket use ids offset by this value, such as COMMAND_BASE + 2
     * in GetFileTask and COMMAND_BASE + 4 in SwitchToBtTask.
     */
    static int COMMAND_BASE = 32768;
    static String SSID;
    static WifiConfiguration wifiConfig;
    WifiManager wifiManager;
    Button btnDownloadSelected, btnClearAll, btnFileBrowser;
    TextView tvDownloadSelected, tvClearAll, tvFileBrowser;
    private ListView lvFiles;
    /**
     * Names and decimal sizes by file index, filled by GetFileNumberAndCorrespondingTimeTask2 and
     * Task1; the same index is sent to the device when a file is fetched.
     */
    ArrayList<String> arrayStringNames;
    ArrayList<String> arrayStringSizes;
    /**
     * Adapter positions of the checked files; GetFileTask downloads the first and removes it once
     * saved.
     */
    List<Integer> checkedItems;
    /**
     * File count read by GetFileNumberAndCorrespondingTimeTask0; the size and name tasks loop from
     * 0 to fileNumber - 1.
     */
    Integer fileNumber = 0;
    CustomAdapter customAdapter;
    TextView textNoFile,textScanning;
    /**
     * Callable from background tasks: the dialog is created on the UI thread when none exists and
     * reused while progressBusy holds it.
     */
    private void startBusyDialog() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBusy == null)
                        progressBusy = CustomProgressDialog.createDialog(BrowseLogActivity.this);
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

    /**
     * Shows a dialog that cannot be cancelled and sets isConnectingWithWifi on the UI thread, so
     * the flag turns true only once the posted runnable has run.
     */
    private void startConnectingProgressBar() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.connecting_wifi), Toast.LENGTH_LONG).show();
                    isConnectingWithWifi = true;
                    if (progressConnecting == null)
                        progressConnecting = ConnectingProgressDialog.createDialog(BrowseLogActivity.this);

                    progressConnecting.setCancelable(false);
                    progressConnecting.setCanceledOnTouchOutside(false);

                    if (progressConnecting != null)
                        progressConnecting.show();
                }
            });
        } catch (Exception e) {
            System.out.println("startConnectingProgressBar error");
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog and forgets it, so the next startBusyDialog makes a new one; does
     * nothing when none is showing.
     */
    private void stopBusyDialog() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (progressBusy != null) {
                        progressBusy.dismiss();
                        progressBusy = null;
                    }
                }
            });
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Clears isConnectingWithWifi and dismisses the connecting dialog on the UI thread.
     */
    private void stopConnectingProgressBar() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    isConnectingWithWifi = false;
                    if (progressConnecting != null) {
                        progressConnecting.dismiss();
                        progressConnecting = null;
                    }
                }
            });
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Sends command 0 with five parameter bytes, the second being 12, and reports whether the
     * device answered with an acknowledgement. SetMuxToNullCommand sends the same command with all
     * five bytes zero. Both switch-to-Wi-Fi tasks stop at once when this returns false.
     */
    public boolean PrepareForSendingV9Command() {
        System.out.println("=====PrepareForV9Command");
        byte[] para = new byte[5];
        para[0] = 0;
        para[1] = 12;
        para[2] = 0;
        para[3] = 0;
        para[4] = 0;
        Esp32Command command = new Esp32Command(0, (byte) 1, para.length, para);
        responseListBt.clear();
        Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
    }

    /**
     * First step of a download: records the phone's current network so onDestroy can return to it,
     * waits for the Bluetooth link, then over Bluetooth reads the device's network name (command
     * 1) and password (command 2), saves both to preferences, sends SetMuxToNullCommand and
     * finally command 3, whose acknowledgement decides success.
     */
    public class SwitchToWifiTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("===  SwitchToWifiTask");
            SaveOriginalSsid();
            startConnectingProgressBar();
            WaitForBtReady();
            if (PrepareForSendingV9Command()) {
                byte[] tempPara = new byte[0];
                Esp32Command command = new Esp32Command(1, (byte) 2, tempPara.length, tempPara);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                byte[] Temp = Common.GetEsp32Response(command, responseListBt);
                // The reply carries a length byte at index 8 and the string from index 9: with
                // Temp[8] = 5, bytes 9 to 13 become the name, decoded with the platform charset.
                byte lengthString = Temp[8];
                byte[] StringTemp = new byte[lengthString];
                for (int i = 0; i < lengthString; i++)
                    StringTemp[i] = Temp[9 + i];
                String QueryString = new String(StringTemp);
                System.out.println("SSID = " + QueryString + " length = " + lengthString);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final SharedPreferences.Editor editor = settings.edit();
                // apply() updates the in-memory preferences at once, so InitWifiTask reads the new
                // values even before they reach disk.
                editor.putString("esp32_ssid", QueryString).apply();

                command = new Esp32Command(2, (byte) 2, tempPara.length, tempPara);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                Temp = Common.GetEsp32Response(command, responseListBt);
                lengthString = Temp[8];
                StringTemp = new byte[lengthString];
                for (int i = 0; i < lengthString; i++)
                    StringTemp[i] = Temp[9 + i];
                String QueryStringPass = new String(StringTemp);
                System.out.println("Pass length = " + lengthString);
                editor.putString("WifiPass", QueryStringPass).apply();

                // set mux to null
                SetMuxToNullCommand();

                // do true task
                command = new Esp32Command(3, (byte) 1, 0, tempPara);
                // The acknowledgement of SetMuxToNullCommand above is not checked; only the reply
                // to command 3 sent here decides the result.
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
            } else {
                return false;
            }
        }

        /**
         * On success the next step joins the device's network; on failure isWifiInitialized is
         * cleared so the next download click tries the whole switch again.
         */
        protected void onPostExecute(final Boolean Para) {
            if (Para) {
                InitWifiTask initWifiTask = new InitWifiTask();
                initWifiTask.execute();
                isInWifiMode = true;
            } else {
                isWifiInitialized = false;
                stopConnectingProgressBar();
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.wifi_unsuccess), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Retry path reached after RebootEsp32Task: it binds again and repeats the Bluetooth exchange
     * of SwitchToWifiTask, without saving the original network or showing the connecting dialog
     * again, since that dialog is still up from the first attempt.
     */
    public class GetWifiInfoAndSwitchToItTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("===  GetWifiInfoAndSwitchToItTask");
            // Reset so WaitForBtReady waits for a state report sent after this bind, not the value
            // left from before the device was restarted.
            mBTState = 0;
            doBindService();
            WaitForBtReady();
            boolean needRestart = PrepareForSendingV9Command();
            if (needRestart) {
                byte[] tempPara = new byte[0];
                Esp32Command command = new Esp32Command(1, (byte) 2, tempPara.length, tempPara);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                byte[] Temp = Common.GetEsp32Response(command, responseListBt);
                byte lengthString = Temp[8];
                byte[] StringTemp = new byte[lengthString];
                for (int i = 0; i < lengthString; i++)
                    StringTemp[i] = Temp[9 + i];
                String QueryString = new String(StringTemp);
                System.out.println("SSID = " + QueryString + " length = " + lengthString);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("esp32_ssid", QueryString).apply();

                command = new Esp32Command(2, (byte) 2, tempPara.length, tempPara);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                Temp = Common.GetEsp32Response(command, responseListBt);
                lengthString = Temp[8];
                StringTemp = new byte[lengthString];
                for (int i = 0; i < lengthString; i++)
                    StringTemp[i] = Temp[9 + i];
                String QueryStringPass = new String(StringTemp);
                System.out.println("Pass length = " + lengthString);
                editor.putString("WifiPass", QueryStringPass).apply();

                // set mux to null
                SetMuxToNullCommand();

                // do true task
                command = new Esp32Command(3, (byte) 1, 0, tempPara);
                responseListBt.clear();
                Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
                return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
            } else {
                return false;
            }
        }

        protected void onPostExecute(final Boolean Para) {
            if (Para) {
                InitWifiTask initWifiTask = new InitWifiTask();
                initWifiTask.execute();
                isInWifiMode = true;
            } else {
                isWifiInitialized = false;
                stopConnectingProgressBar();
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.wifi_unsuccess), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Phone address found by InitWifiTask; nothing clears it, so once set, later runs of that task
     * skip the wait for an address.
     */
    private String hostip;
    /**
     * Set by GetFileTask before queuing a file request and cleared by the Service thread when the
     * read ends or fails; GetFileTask polls it.
     */
    Boolean bDownloading = false;
    /**
     * Set when the socket or a disk write fails during the current file and reset by GetFileTask
     * before each file; volatile so GetFileTask sees a value written on another thread.
     */
    volatile boolean bDownloadFailed = false;
    /**
     * Expected byte count of the file being read, taken from arrayStringSizes; the Service thread
     * reads until at least this many bytes have arrived.
     */
    Integer fileSizeToWrite;

    /**
     * Joins the device's network with the name and password saved by the switch task, then waits
     * for the phone to get an address. The result is inverted: true means it gave up, false means
     * an address was found and the socket server can start.
     */
    public class InitWifiTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("=========Start InitWifiTask");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            SSID = settings.getString("esp32_ssid", defaultSSID);
            WifiPass = settings.getString("WifiPass", defaultPass);
            System.out.println("connect to SSID " + SSID);
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects both values wrapped in double quotes, so a name abc is
            // stored as "abc" including the quotes.
            wifiConfig.SSID = String.format("\"%s\"", SSID);
            wifiConfig.preSharedKey = String.format("\"%s\"", WifiPass);
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiManager.disconnect();
            int netId = wifiManager.addNetwork(wifiConfig); //取得網路網值
            // Passing true also disables the other saved networks while connecting to this one.
            boolean result = wifiManager.enableNetwork(netId, true);
            System.out.println("enableNetwork result = " + result);

            int counter = 0;
            // Checks once a second; the counter passes 20 after 21 failed checks, about 21
            // seconds, and the task then reports giving up.
            while (hostip == null) {
                hostip = getLocalIpAddress(); //取得手機IP
                try {
                    Thread.sleep(1000);
                    System.out.println("waiting for IP available (" + counter + ")");
                    counter++;
                    if (counter > 20) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.restart_wifi), Toast.LENGTH_LONG).show();
                            }
                        });
                        return true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("", String.format("my IP = %s", hostip));

            return false;
        }

        /**
         * On failure the flag is cleared for a fresh switch next time. On success bBeforeGetClient
         * is raised before the server thread starts, so the timer started next sees it true until
         * a client connects.
         */
        protected void onPostExecute(final Boolean Para) {
            //开启服务监听客户端传送数据
            if (Para) {
                isWifiInitialized = false;
                stopConnectingProgressBar();
                Toast.makeText(BrowseLogActivity.this, "Cannot connect. Give up now.", Toast.LENGTH_LONG).show();
            } else {
                bBeforeGetClient = true;
                serverThread = new ServerThread();
                serverThread.start();
                TimerToRestartWifiTask timerToRestartWifiTask = new TimerToRestartWifiTask();
                timerToRestartWifiTask.execute();
            }
        }
    }

    /**
     * Watchdog for the device's connection: polls bBeforeGetClient once a second and gives up when
     * timer exceeds 23, after 24 seconds without a client, which starts the path that restarts
     * Wi-Fi and the device. If ServerThread accepts first and clears the flag, the loop ends and
     * the first file download starts.
     */
    public class TimerToRestartWifiTask extends AsyncTask<Void, Void, Boolean> {
        int timer;

        protected Boolean doInBackground(Void... Input) {
            System.out.println("Start TimerToRestartWifiTask");
            timer = 0;
            while (bBeforeGetClient) {
                System.out.println("===Restart Wifi Counter = " + timer);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timer++;
                if (timer > 23)
                    return true;
            }
            System.out.println("===OK at Counter = " + timer);
            return false;
        }

        protected void onPostExecute(final Boolean RestartWifi) {
            if (RestartWifi) {
                RestartMobileWifiTask restartMobileWifiTask = new RestartMobileWifiTask();
                restartMobileWifiTask.execute();
            } else {
                stopConnectingProgressBar();
                GetFileTask getFileTask = new GetFileTask();
                getFileTask.execute();
            }
        }
    }

    /**
     * Turns the phone's Wi-Fi off and on, waiting without limit in one-second steps for each
     * change to be seen, and always returns true so RebootEsp32Task runs next.
     */
    public class RestartMobileWifiTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("=========Start ReStartMobileWifiTask");
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.restart_wifi), Toast.LENGTH_LONG).show();
                }
            });

            System.out.println("turn off wifi");
            wifiManager.setWifiEnabled(false);
            while (wifiManager.isWifiEnabled()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("wait for turn off wifi COMPLETE");
            }
            System.out.println("turn off wifi COMPLETE");

            System.out.println("turn on wifi");
            wifiManager.setWifiEnabled(true);
            int counter = 0;
            while (!wifiManager.isWifiEnabled()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("wait for turn on wifi COMPLETE (" + counter++ + ")");
            }
            System.out.println("turn on wifi COMPLETE");
            return true;
        }

        protected void onPostExecute(final Boolean result) {
            if (result) {
                RebootEsp32Task rebootEsp32Task = new RebootEsp32Task();
                rebootEsp32Task.execute();
            }
        }
    }

    /**
     * Sends command 12, the request behind the Clear All controls, over Bluetooth and records
     * whether it was acknowledged, then waits 2 seconds before the result is shown and the list is
     * reloaded.
     */
    public class RemoveAllTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("start ClearAllTask");
            startBusyDialog();
            byte[] tempPara = new byte[0];
            Esp32Command esp32CommandRemoveAll = new Esp32Command(12, (byte) 1, 0, tempPara);
            responseListBt.clear();
            Common.SendCommandToBt(esp32CommandRemoveAll.parameters, outMessenger, inMessenger);
            boolean result = Common.GetEsp32ResponseAndVerifyItIsAck(esp32CommandRemoveAll, responseListBt);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(final Boolean result) {
            if (result) {
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.erase_all_success), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.erase_all_unsuccess), Toast.LENGTH_LONG).show();
            }
            GetFileNumberAndCorrespondingTimeTask0 getFileNumberAndCorrespondingTimeTask0 = new GetFileNumberAndCorrespondingTimeTask0();
            getFileNumberAndCorrespondingTimeTask0.execute();
        }
    }

    /**
     * Waits for the Bluetooth link, sends command 13 without reading any reply, pauses 3 seconds
     * and then starts the Bluetooth exchange again through GetWifiInfoAndSwitchToItTask.
     */
    public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("=========Start RebootEsp32Task");
            WaitForBtReady();
            byte[] tempPara = new byte[0];
            Esp32Command esp32Command = new Esp32Command(13, (byte) 1, 0, tempPara);
            responseListBt.clear();
            Common.SendCommandToBt(esp32Command.parameters, outMessenger, inMessenger);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(final Boolean para) {
            GetWifiInfoAndSwitchToItTask initSwitchWifiTask = new GetWifiInfoAndSwitchToItTask();
            initSwitchWifiTask.execute();
        }
    }

    String response;

    /**
     * Queues COMMAND_BASE + 4 for the Service thread to send over Wi-Fi and after 500 ms sets
     * IsSendCommandSwitchToBtTaskFinished, which releases the wait in onBackPressed; the further 2
     * seconds only delay dismissing the busy dialog. No reply is awaited here.
     */
    public class SwitchToBtTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... unUse) {
            System.out.println("=========Start SwitchToBtTask");

            responseList.clear();
            byte[] tempPara = new byte[]{};
            Esp32Command esp32CommandBtSwitch = new Esp32Command(COMMAND_BASE + 4, (byte) 1, 0, tempPara);
            commandList.add(esp32CommandBtSwitch);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            IsSendCommandSwitchToBtTaskFinished = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(final Boolean aBoolean) {
            stopBusyDialog();
        }
    }

    /**
     * Stores the network the phone uses before the switch so onDestroy can reconnect to it.
     * getSSID returns a UTF-8 name wrapped in double quotes, and onDestroy matches it with
     * contains against the quoted names of saved networks.
     */
    private void SaveOriginalSsid() {
        WifiManager WifiMgr = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = WifiMgr.getConnectionInfo();
        String Ssid = wi.getSSID();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sharedPrefs.edit().putString("original_ssid", Ssid).apply();
        System.out.println("====Original Ssid = " + Ssid);
    }

    /**
     * Returns the first IPv4 address, not loopback, of an interface whose name contains the static
     * SSID set by InitWifiTask; null when none matches or listing fails.
     */
    public String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains(SSID)) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                            Log.d("", inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", ex.toString());
        }
        return null;
    }

    //--------------- note var/method for ESP32 AP mode/Wifi ---------------//
    private volatile ServerSocket server = null;// 負責管理Socket服务器
    /**
     * Accepted client sockets; onDestroy closes each of them after the server socket.
     */
    private List<Socket> mList = new ArrayList<Socket>();// 保存用戶端列表
    private ExecutorService mExecutorService = null;// 管理執行緒池
    private Handler handler = new Handler();
    ServerThread serverThread;//開啟Socket

    // Accepts a single client connection from the device
    class ServerThread extends Thread {
        /**
         * Closes a server socket left from an earlier run so the port can be bound again, then
         * blocks in accept. Clearing bBeforeGetClient after accept is what lets
         * TimerToRestartWifiTask go on to the download.
         */
        public void run() {
            System.out.println("run server");
            Socket client = null;
            try {
                if (server != null) server.close();
                //建立socket連接，設置傳輸port
                server = new ServerSocket(PORT);
                System.out.println("server socket OK:" + server.getLocalPort());
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("server socket error");
            }
            // The pool runs the Service for the accepted client; onDestroy calls shutdownNow on it
            // after closing the sockets.
            mExecutorService = Executors.newCachedThreadPool();//新建可快取之執行緒池
            try {
                client = server.accept();//等待連接請求，並建立連接
                bBeforeGetClient = false;           //for WIFI mode
                if (client == null)
                    System.out.println("client = null");
                else
                    System.out.println("client != null");

                mList.add(client);//將Socket儲存於mList中
                mExecutorService.execute(new Service(client));//執行新執行緒

            } catch (IOException e) {
                e.printStackTrace();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("disConncet");
                    }
                });
            }
        }
    }

    //執行新執行緒
    class Service implements Runnable {
        /**
         * Cleared after a socket error or a stream that ends early; nothing restarts the loop, so
         * later commands need a new ServerThread run.
         */
        private volatile boolean running = true;//控制執行緒用
        private Socket socket;
        private InputStream in = null;
        private OutputStream out = null;

        public Service(Socket socket) {
            this.socket = socket;
            try {
                this.in = this.socket.getInputStream();
            } catch (IOException e) {
                System.out.println("Can't get socket input stream. ");
            }

            try {
                this.out = this.socket.getOutputStream();
            } catch (IOException e) {
                System.out.println("Can't get socket output stream. ");
            }
        }

        /**
         * The only code that uses the socket: it takes commands from commandList one at a time,
         * sends each, and either reads its 12-byte reply into responseList or, for a file read,
         * streams fileSizeToWrite bytes to disk. An IOException ends the loop and marks the
         * download failed.
         */
        @Override
        public void run() {
            // temp holds a whole 12-byte reply or one file read of up to 4096 bytes; buffer
            // receives each piece of a reply before it is copied into temp.
            byte[] temp = new byte[WIFI_PACKAGE_SIZE];
            byte[] buffer = new byte[1024];

            while (running) {
                try {
                    // The queue is tested again before taking and the take sits in a catch,
                    // because producers add from other threads; this thread is the only one that
                    // removes entries.
                    if (commandList.isEmpty() == false) {
                        Esp32Command command_sent = null;
                        if (!commandList.isEmpty()) {
                            try {
                                command_sent = commandList.get(0);
                                commandList.remove(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (command_sent != null)
                            sendmsg(command_sent.parameters);

                        // every command except the file read gets a 12-byte response
                        if (command_sent != null
                                && (command_sent.parameters[4] != -128 || command_sent.parameters[5] != 2)) {
                            int l = 0;

                            // One read may return only part of the 12-byte reply, so reads are
                            // repeated until at least 12 bytes have arrived. Each piece is copied
                            // to the offset where the previous one ended. Each read blocks until
                            // data comes; a read of -1 means the peer has closed the socket, and
                            // it ends the loop through the IOException handler.
                            while (l < 12) {
                                int TempLength = in.read(buffer);
                                if (TempLength < 0) {
                                    throw new IOException("Socket closed by peer");
                                }
                                l += TempLength;
                                System.arraycopy(buffer, 0, temp, l - TempLength, TempLength);
                            }
                            Esp32Command esp32ResponseWifi = new Esp32Command(temp, l);
                            responseList.add(esp32ResponseWifi);
                        } else {
                            System.out.println("Start reading file");
                            // bytesWritten counts bytes received, not bytes on disk; with 10000
                            // bytes expected and reads of 4096, 4096 and 1808, the loop stops
                            // after the third read.
                            Integer bytesWritten = 0;
                            bHasNeverSaveDataChunk = true;
                            while (bytesWritten < fileSizeToWrite) {
                                System.out.println("bytesWritten = " + bytesWritten + ", fileSizeToWrite = " + fileSizeToWrite);
                                int SizeRecv = in.read(temp);
                                // If the stream ends before the whole file has arrived, the thread
                                // stops serving commands. The partial data is still flushed below,
                                // and bDownloading is cleared so GetFileTask can report the failed
                                // download; the next download click switches to Wi-Fi again.
                                if (SizeRecv < 0) {
                                    running = false;
                                    bDownloadFailed = true;
                                    isWifiInitialized = false;
                                    break;
                                }
                                bytesWritten += SizeRecv;
                                SaveDataToFileAppend(temp, SizeRecv);
                            }

                            // dump rest of data
                            if (fileSizeToWrite < TEMP_CHUNK_SIZE) {
                                SaveDataChunk(false);
                            } else {
                                SaveDataChunk(true);
                            }
                            // Closes the busy dialog started by GetFileTask; clearing bDownloading
                            // below releases GetFileTask's wait.
                            stopBusyDialog();
                            System.out.println("Finish reading file");
                            bDownloading = false;
                        }
                    }

                } catch (IOException e1) {
                    System.out.println("close");
                    running = false;    //退出While
                    // A download in progress has failed: GetFileTask stops waiting and reports
                    // it, and the next download click switches to Wi-Fi again. What was staged of
                    // the file is dropped, so it does not open the next file.
                    bDownloadFailed = true;
                    isWifiInitialized = false;
                    DataToSaveIndex = 0;
                    bDownloading = false;
                    e1.printStackTrace();
                }
            }
        }

        //傳送資料
        public void sendmsg(byte[] msg) {
            // Writes the whole command in one call and logs its bytes in hex, so {10, -1} prints
            // as 0A FF; a write error is only logged, and the caller goes on to wait for a reply.
            try {
                out.write(msg, 0, msg.length);     //out.write(byte[] b, int off, int len)：將byte 陣列b 中從位置off 開始的len個位元組寫入此檔案輸出資料流
                System.out.println("OK: send out Wifi data ");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < msg.length; i++)
                    sb.append(String.format("%02X ", msg[i]));
                System.out.println(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("ERROR: send out Wifi data ");
            }
        }

        class TimeTest1 {
            public void main(String args[]) {
                long startTime = System.currentTimeMillis();
                for (int i = 0; i < 10000000; i++) {
                }
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                System.out.println(elapsedTime);
            }
        }
    }

    /**
     * Stages length bytes from Data and writes a full chunk whenever the buffer reaches 8192. With
     * 8000 bytes staged and 4096 arriving, 192 fill the buffer, the chunk is written and the index
     * reset, and the next pass stages the remaining 3904 and returns. Data ending exactly at 8192
     * also causes a write, because only a fit strictly below the limit returns early.
     */
    private void SaveDataToFileAppend(byte[] Data, int length) {
        // bLastChunk never changes, so the loop ends only through the return once the rest fits in
        // the buffer.
        boolean bLastChunk = false;
        int RemainingLength = 0;
        int Offset = 0;

        do {
            if (DataToSaveIndex + (length - Offset) < TEMP_CHUNK_SIZE) {
                System.arraycopy(Data, Offset, DataToSave, DataToSaveIndex, (length - Offset));
                DataToSaveIndex += (length - Offset);
                return;
            } else {
                int CopyLength = TEMP_CHUNK_SIZE - DataToSaveIndex;
                System.arraycopy(Data, Offset, DataToSave, DataToSaveIndex, CopyLength);
                RemainingLength = length - Offset - CopyLength;
                DataToSaveIndex += CopyLength;
                // Offset advances by CopyLength, the part just copied, so the next pass starts at
                // the first byte not yet staged.
                Offset += (length - Offset - RemainingLength);
                // The first chunk of a file truncates it, so downloading the same file twice
                // replaces it rather than extending it; later chunks append.
                if (bHasNeverSaveDataChunk) {
                    SaveDataChunk(false);
                    bHasNeverSaveDataChunk = false;
                } else {
                    SaveDataChunk(true);
                }
                Log.d("RAWData", "Write into file complete (" + CopyLength + " bytes)");
            }
        } while (!bLastChunk);
    }

    private void SaveDataChunk(boolean bAppend) {
        // An empty buffer writes nothing, so an empty file is never created or truncated. The
        // index is reset even when the write fails, so that block is dropped and the download is
        // marked as failed.
        if (DataToSaveIndex > 0) {
            try {
                // When external storage is not mounted, nothing is written and the staged bytes
                // are dropped by the reset below.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // We can read and write the media
                    File sdCard = Environment.getExternalStorageDirectory();
                    // Files go to a fixed folder under the external storage root, created on first
                    // use; fileNameToWrite names the file inside it.
                    File dir = new File((sdCard.getAbsolutePath() + "/PolarisGNSS/"));
                    dir.mkdirs();
                    File file = new File(dir, String.format("%s", fileNameToWrite));
                    // try-with-resources closes the stream even when write throws; bAppend chooses
                    // between appending and truncating.
                    try (FileOutputStream outputStream = new FileOutputStream(file, bAppend)) {
                        outputStream.write(DataToSave, 0, DataToSaveIndex);
                        outputStream.flush();
                    }
                    Log.d("SaveRawDataChunk", "Saved data to file: " + fileNameToWrite);
                }
            } catch (Exception e) {
                bDownloadFailed = true;
                Log.d("SaveRawDataChunk", e.toString());
            }
            DataToSaveIndex = 0;
        }
    }

    /**
     * True from the start of a server run until a client is accepted; TimerToRestartWifiTask polls
     * it.
     */
    boolean bBeforeGetClient = false;

    /**
     * Called on message 0: unbinds first, sending message 2 when connected, then stops the
     * service.
     */
    void informOfServiceThreadSuicide() {
        doUnbindService();
        stopService(new Intent(getBaseContext(), SendCommandService.class));
    }

    /**
     * Blocks the calling thread in one-second steps until mBTState is 3, with no time limit. It
     * must run off the main thread, because that thread delivers message 205, which changes
     * mBTState.
     */
    void WaitForBtReady() {
        while (mBTState != 3) {
            try {
                Thread.sleep(1000);
                System.out.println("WaitForBtReady");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the link 18 half-second checks, about 9 seconds; on the 19th failed check it shows an
     * alert whose OK button starts this task again. The result is always true.
     */
    public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... Input) {
            System.out.println("=====Start AskBtStateTask");
            int counter = 0;
            while (mBTState != 3) {
                if (++counter > 18) {
                    ShowAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.restart_device_base));
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            if (success) {
            }
        }
    }

    /**
     * Written by SwitchToBtTask's background thread and polled by onBackPressed on the main
     * thread, hence volatile; nothing resets it, so once set, later back presses do not wait.
     */
    volatile boolean IsSendCommandSwitchToBtTaskFinished = false;

    /**
     * In Wi-Fi mode the device is told to switch back before the screen closes; the main thread
     * sleeps in 500 ms steps until SwitchToBtTask has queued the command.
     */
    @Override
    public void onBackPressed() {
        if (isInWifiMode) {
            startBusyDialog();
            SwitchToBtTask switchToBtTask = new SwitchToBtTask();
            // Its own thread: a download may still hold the serial executor.
            switchToBtTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            while (!IsSendCommandSwitchToBtTaskFinished) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("=====onDestroy  Not finished");
            }
        }
        super.onBackPressed();
    }

    /**
     * Writes any file bytes still staged, then unbinds, moves the phone back to its earlier
     * network and closes the sockets so the server and Service threads leave their blocking calls.
     */
    @Override
    protected void onDestroy() {
        stopBusyDialog();
        // An empty buffer writes nothing, so this only adds data when the screen closes in the
        // middle of a download.
        SaveDataChunk(true);
        doUnbindService();
        // drop the device network and reconnect to the network used before
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            // wifiManager is only set by InitWifiTask, so this runs only after a switch was
            // attempted; the network in use at this point is removed.
            int netId = wifiManager.getConnectionInfo().getNetworkId();
            wifiManager.removeNetwork(netId);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String originalSsid = sharedPrefs.getString("original_ssid", "");
            // An empty saved name leaves the phone as it is; otherwise the first saved network
            // whose quoted name contains it is reconnected after a 500 ms pause.
            if (!originalSsid.equals("")) {
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                if (configuredNetworks != null) {
                    for (WifiConfiguration config : configuredNetworks) {
                        if (config != null && config.SSID != null && config.SSID.contains(originalSsid)) {
                            wifiManager.disconnect();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            boolean result = wifiManager.enableNetwork(config.networkId, true);
                            System.out.println("(original) add back SSID = " + config.SSID + ", result = " + result);
                            break;
                        }
                    }
                }
            }
        }
        try {
            // Closing the server and client sockets makes a blocking accept or read throw, which
            // ends ServerThread and the Service loop.
            if (server != null) {
                server.close();
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).close();
                }
                mExecutorService.shutdownNow();
                Log.v("Socket-status", "\u670d\u52d9\u5668\u5df2\u95dc\u9589");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sends message 10 with inMessenger only when already connected; before the connection exists,
     * onServiceConnected does the registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsBound && outMessenger != null) {
            try {
                Message msg = Message.obtain(null, 10, 0, 0);
                msg.replyTo = inMessenger;
                outMessenger.send(msg);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Starts the screen: shows the busy dialog, waits until the shared preference
     * utilfragment_stopped turns true, checking every 500 ms without limit, then binds the
     * service.
     */
    public class DoBindServiceTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... Input) {
            startBusyDialog();

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean utilfragment_stop = sharedPrefs.getBoolean("utilfragment_stopped", false);
            System.out.println("====utilfragment_stopped = " + utilfragment_stop);
            while(utilfragment_stop==false){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("waiting for utilfragment stops");
                utilfragment_stop = sharedPrefs.getBoolean("utilfragment_stopped", false);
            }

            doBindService();
            return null;
        }

        protected void onPostExecute(final Void param) {
            stopBusyDialog();
            // Both tasks use the serial executor, so the list request starts only after
            // AskBtStateTask has seen the link ready or shown its alert, and then it waits for the
            // link itself.
            AskBtStateTask askBtStateTask = new AskBtStateTask();
            askBtStateTask.execute();
            GetFileNumberAndCorrespondingTimeTask0 getFileNumberAndCorrespondingTimeTask0 = new GetFileNumberAndCorrespondingTimeTask0();
            getFileNumberAndCorrespondingTimeTask0.execute();
        }
    }

    /**
     * Same wait and bind as DoBindServiceTask, without the busy dialog or the follow-up tasks.
     */
    public class DoBindServiceTask1 extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... Input) {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean utilfragment_stop = sharedPrefs.getBoolean("utilfragment_stopped", false);
            System.out.println("====utilfragment_stopped = " + utilfragment_stop);
            while(utilfragment_stop==false){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("waiting for utilfragment stops");
                utilfragment_stop = sharedPrefs.getBoolean("utilfragment_stopped", false);
            }

            doBindService();
            return null;
        }

        protected void onPostExecute(final Void param) {
        }
    }

    /**
     * Asks the device over Bluetooth (command 9) for the number of stored files, then shows the
     * empty state or chains to the size and name tasks.
     */
    public class GetFileNumberAndCorrespondingTimeTask0 extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... Input) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask0");
            startBusyDialog();
            WaitForBtReady();
            byte[] tempPara = new byte[0];
            Esp32Command esp32Command = new Esp32Command(9, (byte) 2, 0, tempPara);
            responseListBt.clear();
            Common.SendCommandToBt(esp32Command.parameters, outMessenger, inMessenger);
            byte[] temp = Common.GetEsp32Response(esp32Command, responseListBt);
            // Big-endian count in reply bytes 9 and 10, masked to unsigned: 0x01 and 0x2C give 256
            // + 44 = 300.
            fileNumber = (int) (temp[9] & 0xff) * 256 + (temp[10] & 0xff);
            System.out.println("FileNumer = " + fileNumber);

            return null;
        }

        protected void onPostExecute(Void aVoid) {
            stopBusyDialog();
            System.out.println("file number = " + fileNumber);
            // With no files an empty adapter is installed, so a download click finds nothing
            // checked instead of an old list.
            if (fileNumber == 0) {
                textScanning.setVisibility(View.GONE);
                textNoFile.setVisibility(View.VISIBLE);
                String FileNames[] = new String[0];
                String FileTypes[] = new String[0];
                String FileRates[] = new String[0];
                customAdapter = new CustomAdapter(getApplicationContext(), FileNames, FileTypes, FileRates, null);
                lvFiles.setAdapter(customAdapter);
                stopBusyDialog();
            } else {
                textNoFile.setVisibility(View.GONE);
                GetFileNumberAndCorrespondingTimeTask1 getFileNumberAndCorrespondingTimeTask1 = new GetFileNumberAndCorrespondingTimeTask1();
                getFileNumberAndCorrespondingTimeTask1.execute();
            }
        }
    }

    /**
     * Asks for each file's size with command 10, one Bluetooth round trip per file in index order,
     * so position i in arrayStringSizes is file i.
     */
    public class GetFileNumberAndCorrespondingTimeTask1 extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... Input) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask1");
            if (arrayStringSizes != null)
                arrayStringSizes.clear();
            else
                arrayStringSizes = new ArrayList<String>();

            for (int i = 0; i < fileNumber; i++) {
                // The index travels as two big-endian bytes: file 300 is sent as 1 and 44.
                byte Byte0 = (byte) (i / 256 & 0xff);
                byte Byte1 = (byte) (i % 256 & 0xff);
                byte[] data = new byte[]{Byte0, Byte1};
                Esp32Command cmdGetFileSizes = new Esp32Command(10, (byte) 2, data.length, data);
                responseListBt.clear();
                Common.SendCommandToBt(cmdGetFileSizes.parameters, outMessenger, inMessenger);
                byte[] temp = Common.GetEsp32Response(cmdGetFileSizes, responseListBt);
                // The size is a big-endian 32-bit value in reply bytes 9 to 12: 00 01 02 03 gives
                // 65536 + 512 + 3 = 66051.
                Integer size = ((int) (temp[9] & 0xff)) * 256 * 256 * 256 + ((int) (temp[10] & 0xff)) * 256 * 256 + ((int) (temp[11] & 0xff)) * 256 + ((int) (temp[12] & 0xff));
                System.out.println("size of file [" + new Integer(i) + "] = " + size);
                arrayStringSizes.add(size.toString());
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            GetFileNumberAndCorrespondingTimeTask2 getFileNumberAndCorrespondingTimeTask2 = new GetFileNumberAndCorrespondingTimeTask2();
            getFileNumberAndCorrespondingTimeTask2.execute();
        }
    }

    /**
     * Fetches each name with command 11 in the same index order, then builds the list rows on the
     * main thread.
     */
    public class GetFileNumberAndCorrespondingTimeTask2 extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... Input) {
            System.out.println("GetFileNumberAndCorrespondingTimeTask2");
            if (arrayStringNames != null)
                arrayStringNames.clear();
            else
                arrayStringNames = new ArrayList<String>();

            int i = 0;
            for (; i < fileNumber; i++) {
                byte Byte0 = (byte) (i / 256 & 0xff);
                byte Byte1 = (byte) (i % 256 & 0xff);
                byte[] data = new byte[]{Byte0, Byte1};
                Esp32Command cmdGetFileNames = new Esp32Command(11, (byte) 2, data.length, data);
                responseListBt.clear();
                Common.SendCommandToBt(cmdGetFileNames.parameters, outMessenger, inMessenger);
                byte[] temp = Common.GetEsp32Response(cmdGetFileNames, responseListBt);
                // Each name is a fixed 20 bytes from reply offset 9, decoded with the platform
                // charset; zero bytes of padding stay in the string as characters.
                byte[] temp1 = new byte[20];
                System.arraycopy(temp, 9, temp1, 0, 0 + 20);
                arrayStringNames.add(new String(temp1));
                System.out.println("file [" + i + "] = " + arrayStringNames.get(i));
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            // items receives the type letter and the rest of each name, while the adapter built
            // below takes its rows from the arrays.
            items.clear();
            int i = 0;
            for (; i < fileNumber; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                String FullName = arrayStringNames.get(i);
                String Title = FullName.substring(0, 1);
                String Message = FullName.substring(1);
                item.put("type", Title);
                item.put("filename", Message);
                items.add(item);
            }

            String FileNames[] = GetStringArrayWithoutFirstLetter(arrayStringNames);
            String FileSizes[] = ReformNumer(GetStringArray(arrayStringSizes));
            String FileTypes[] = new String[arrayStringNames.size()];

            i = 0;
            for (String FileName :arrayStringNames) {
                // Names starting with B are labelled Base Data; every other first letter, not only
                // R, shows as Rover Data.
                if(FileName.startsWith("B"))
                FileTypes[i++] = "Base Data";
                else
                FileTypes[i++] = "Rover Data";
            }

            String FileNames2[] = new String[FileNames.length];
            i = 0;
            for (String cell :FileNames) {
                FileNames2[i++] = cell+" (UTC)";
            }

            // Adapter positions follow file indexes, which GetFileTask relies on when it looks up
            // a checked position in arrayStringNames and arrayStringSizes.
            customAdapter = new CustomAdapter(getApplicationContext(), FileNames2, FileTypes, FileSizes, null);
            lvFiles.setAdapter(customAdapter);

            textScanning.setVisibility(View.GONE);

            stopBusyDialog();
        }
    }

    /**
     * Downloads the first checked file over Wi-Fi, blocking its thread until the Service thread
     * has read it, then from onPostExecute starts again for the next checked file or reloads the
     * list when none remain.
     */
    public class GetFileTask extends AsyncTask<Void, Void, Integer> {
        int fileIndex;

        protected Integer doInBackground(Void... Input) {
            // The checked positions are read again from the adapter on each run, so the removal
            // made in onPostExecute and passed back with setCheckedItems decides which file comes
            // next.
            checkedItems = new ArrayList<>(customAdapter.getCheckedItems());
            if (!checkedItems.isEmpty()) {
                // do download write file task
                Integer fileIndex = checkedItems.get(0);
                bDownloading = true;
                bDownloadFailed = false;

                startBusyDialog();  // busy until the file is fully downloaded
                // The stored name becomes the local file name: a leading B or R turns into Base-
                // or Rover-, slashes and spaces become dashes and .bin is added, so R12/34 56 is
                // saved as Rover-12-34-56.bin.
                fileNameToWrite = arrayStringNames.get(fileIndex);
                if(fileNameToWrite.startsWith("B")){
                    fileNameToWrite ="Base-"+fileNameToWrite.substring(1);
                }
                else if(fileNameToWrite.startsWith("R")){
                    fileNameToWrite ="Rover-"+fileNameToWrite.substring(1);
                }
                fileNameToWrite=fileNameToWrite.replace("/", "-");
                fileNameToWrite=fileNameToWrite.replace(" ", "-");
                fileNameToWrite+=".bin";
                System.out.println("===Save file " + fileNameToWrite);
                // GetFileNumberAndCorrespondingTimeTask1 stored the size as a decimal string; it
                // is parsed back here.
                fileSizeToWrite = Integer.parseInt(arrayStringSizes.get(fileIndex));
                System.out.println("===File size = " + fileSizeToWrite);
                // request the file and wait until it is received
                byte Byte0 = (byte) (fileIndex / 256 & 0xff);
                byte Byte1 = (byte) (fileIndex % 256 & 0xff);
                byte[] data = new byte[]{Byte0, Byte1};
                Esp32Command cmdReadFile = new Esp32Command(BrowseLogActivity.COMMAND_BASE + 2, (byte) 2, data.length, data);
                // The request goes on commandList rather than Bluetooth; the Service thread sends
                // it and, seeing a file read, streams the bytes instead of reading a 12-byte
                // reply.
                commandList.add(cmdReadFile);

                // Polled every 500 ms; the Service thread clears bDownloading at the end of a
                // read, after a stream that ends early, and on a socket error.
                while (bDownloading) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    System.out.println("downloading...");
                }
            }
            // 0 reports a failed read or disk write and 1 success; with nothing checked, the last
            // value of bDownloadFailed decides.
            return bDownloadFailed ? 0 : 1;
        }

        protected void onPostExecute(final Integer success) {
            // A failed file stops the chain; it stays checked so the next click tries it again.
            if (success == 0) {
                stopBusyDialog();
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.download_unsuccess), Toast.LENGTH_LONG).show();
                return;
            }
            // The finished entry is removed and the shorter list is handed back to the adapter.
            if (!checkedItems.isEmpty()) {
                checkedItems.remove(0);
                customAdapter.setCheckedItems(checkedItems);
            }
            if (!checkedItems.isEmpty()) {
                GetFileTask getFileTask = new GetFileTask();
                getFileTask.execute();
            } else {
                // download all task complete
                Toast.makeText(BrowseLogActivity.this, getResources().getString(R.string.download_success), Toast.LENGTH_LONG).show();
                // After the last file the list is fetched again over Bluetooth.
                GetFileNumberAndCorrespondingTimeTask0 getFileNumberAndCorrespondingTimeTask0 = new GetFileNumberAndCorrespondingTimeTask0();
                getFileNumberAndCorrespondingTimeTask0.execute();
            }
        }
    }

    /**
     * Sends command 0 with five zero parameter bytes and returns whether it was acknowledged; the
     * switch tasks send it after reading the network details and before command 3.
     */
    public boolean SetMuxToNullCommand() {
        System.out.println("=====SetMuxToNullCommand");
        byte[] tempPara = new byte[5];
        tempPara[0] = 0;
        tempPara[1] = 0;
        tempPara[2] = 0;
        tempPara[3] = 0;
        tempPara[4] = 0;
        Esp32Command command = new Esp32Command(0, (byte) 1, tempPara.length, tempPara);
        responseListBt.clear();
        Common.SendCommandToBt(command.parameters, outMessenger, inMessenger);
        return Common.GetEsp32ResponseAndVerifyItIsAck(command, responseListBt);
    }

    private void print(byte[] msg) {
    }

}
