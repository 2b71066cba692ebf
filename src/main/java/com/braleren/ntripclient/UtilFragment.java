/*
 * Runs the utility tab: it inflates the tab layout, sets the activity title, shows the installed
 * app version, and links a button to a device log screen and a label to a web page. Lifecycle
 * callbacks keep the boolean preference utilfragment_stopped in step with visibility, writing
 * false in onResume and true in onStop, and onDestroyView stops SendCommandService. A background
 * task removes a stored Wi-Fi network from the configured list and clears its key. Helper methods
 * look up a configured network id, convert bytes and poll the Bluetooth state field.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilFragment extends Fragment {


    int mBTState;
    /**
     * Widens a signed byte to 0..255: -1 becomes 255, -128 becomes 128, and 0..127 are returned
     * unchanged.
     */
    int byteToUnsigned(byte in)
    {
        return (in < 0) ? in + 256 : in;
    }

    /**
     * Set true in onResume and false in onStop, so it is true only between those two callbacks.
     */
    boolean bIsAlive = false;

    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    /**
     * A dummy authentication store containing known user names and passwords.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
        int IS_PRIMARY = 1;
    }
    TextView textAppVersion;
    TextView textInfo;
    static String esp32Version;
    static String v9Version;
    static String strLicenseStatus;
    static String strLicenseDate;
    String port = "";
    private CustomProgressDialog progressBusy = null;
    DecimalFormat df = new DecimalFormat();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        textAppVersion = view.findViewById(R.id.textAppVersion);
        // The version string comes from the package manager and is empty if the lookup fails.
        textAppVersion.setText(getVersionName(getActivity()));

        // BrowseLogActivity binds the device link once this tab has stopped.
        view.findViewById(R.id.btnDeviceLogs).setOnClickListener(v -> startActivity(new Intent(getActivity(), BrowseLogActivity.class)));

        textInfo = view.findViewById(R.id.textInfo);
        // ORs the underline flag into the existing paint flags so the text looks like a link
        // without losing its other flags.
        textInfo.setPaintFlags(textInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse("https://www.vendor.example" ) );

                startActivity( browse );
            }
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.activity_tabbed_util, container, false);
        // Sets the host activity's title each time this tab's view is built, since all tabs share
        // one activity.
        getActivity().setTitle(getResources().getString(R.string.alpha_utility));
        return view;
    }

    private boolean needSetMuxToNull = false;
    boolean bEsp32VerOnNetIsEqualToS100 = true;
    @Override
    public void onDestroyView() {
        // Stops the command service when the tab's view is torn down, which happens when another
        // tab replaces this one.
        getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        System.out.println("onCreate");
        responseList = new ArrayList<>();

    }
    boolean mIsBound = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    private Boolean KeepScreenOn = false;



    @Override
    public void onStop() {
        bIsAlive = false;
        super.onStop();
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Stored under the same key that onResume sets to false, so the preference reads true from
        // onStop until the next onResume.
        settings.edit().putBoolean("utilfragment_stopped", true).apply();
        System.out.println("utilfragment_stopped = true");
    }


    /**
     * Returns the networkId of the first configured Wi-Fi entry whose SSID matches the given name,
     * or -1 when none matches or the list is unavailable. For example, passing MyNet matches an
     * entry whose stored SSID is "MyNet" with its quotes.
     */
    public int getWifiConfigurated(String wifi_SSID) {

        WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wifiManager.getConfiguredNetworks();
        List<WifiConfiguration> wif_cfg_list = wifiManager.getConfiguredNetworks();

        if (wif_cfg_list != null) {
            for (int index = 0; index < wif_cfg_list.size(); index++) {
                //to note, the support ones are like this  "\""+SSID+"\""
                if (wif_cfg_list.get(index).SSID.equals("\"" + wifi_SSID + "\""))
                {

                    return wif_cfg_list.get(index).networkId;
                }
            }
        }
        return -1;
    }

    private SharedPreferences settings;

    /**
     * Runs off the main thread and removes the Wi-Fi network whose name is saved under esp32_ssid,
     * then clears that key so a second run finds it empty and returns at once. The result is
     * always true and onPostExecute ignores it.
     */
    public class RemoveUsedSsidTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... command_in) {
            settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            String usedSsidInPref = settings.getString("esp32_ssid", "");
            settings.getString("original_ssid", "");

            System.out.println("====usedSsid = " + usedSsidInPref);

            // An empty stored name means no network was recorded, so there is nothing to remove.
            if (usedSsidInPref.equals("")) {

                return true;
            }

            WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);


                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

                if (list != null) {
                    for (WifiConfiguration currentWifi : list) {
                        System.out.println("(remvoe) testing SSID = " + currentWifi.SSID);


                        if (currentWifi != null && currentWifi.SSID != null)
                        {
                            if (currentWifi.SSID.equals("\"" + usedSsidInPref + "\"")) { // found esp32 in the list

                                boolean  bResultRemove= wifiManager.removeNetwork(currentWifi.networkId);
                                System.out.println("====Remove ESP32 wifi result= " + bResultRemove);
                                // The key is cleared whenever a matching entry is found, whether
                                // or not removeNetwork succeeded; break stops the search after the
                                // first match.
                                settings.edit().putString("esp32_ssid", "").apply();
                                break;
                            }

                        }
                    }
                }

            return true;


        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }
    }


    ArrayList<Esp32Command> responseList;

    static boolean bNeedDoQueryLicense = true;
    static boolean bCasterConnected = false;



    /**
     * Copies each primitive byte into a same-length Byte array; the copy runs only on API level N
     * and up, where Arrays.setAll is used.
     */
    Byte[] toObjects(byte[] bytesPrim) {
        Byte[] bytes = new Byte[bytesPrim.length];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Arrays.setAll(bytes, n -> bytesPrim[n]);
        }
        return bytes;
    }



    /**
     * Blocks the calling thread, checking mBTState once per second, and returns only after it
     * equals 3; an interrupt is printed and the loop continues.
     */
    void  WaitForBtReady()
    {
        // wait until the Bluetooth state reports connected
        while (mBTState != 3)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    NumberPicker numberPicker;

    @Override
    public void onResume() {

        // Marked alive before the superclass call, and the preference is reset to false so it
        // reads as running again.
        bIsAlive = true;
        super.onResume();

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        settings.edit().putBoolean("utilfragment_stopped", false).apply();




        // The keep-screen-on window flag is added here and cleared in onDestroy, both only when
        // KeepScreenOn is true.
        if (KeepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        needSetMuxToNull = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (KeepScreenOn) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return version;
    }



}
