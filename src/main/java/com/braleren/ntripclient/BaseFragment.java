/*
 * Shows the base-station screen, lets the user open the NTRIP server settings or start the server,
 * and keeps the start button in step with a Bluetooth state reported by SendCommandService. On
 * resume it binds to that service through mConnection, which hands the service inMessenger so
 * replies reach IncomingHandler, and on stop it unbinds. IncomingHandler stores each reported
 * state in mBTState. AskBtStateTask polls that field on a background thread and, if state 3 has
 * not arrived after about nine seconds, shows a dialog whose OK button starts the poll again.
 * bIsAlive is set in onResume and cleared in onStop, which lets the poll end once the fragment is
 * no longer visible.
 */
package com.braleren.ntripclient;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaseFragment extends Fragment {
	//UI controls
	String baseLatString;
	String baseLonString;
	String baseAltString;
	String stringOutputFormat;
	Button btnNtripSettings;
	Button btnSetBaseCoorBasedOnSurvey; //Button, push
    Button btnSetBaseCoorManually;		//Button, push
    ImageView imageCheckedBaseCoorBySurvey;
    ImageView imageCheckedBaseCoorManually;
    Button imageViewInfo3;
    Button btnStartNtripServer;
    int iBaseSurveyTimeDuration;
    double baseLat;
    double baseLon;
    float baseAlt;
    byte constellation;

	ArrayList<Esp32Command> responseList;
    Boolean isBaseCoorBasedOnSurvey;
    
	/**
	 * Last Bluetooth state reported by the service. It is volatile because IncomingHandler writes
	 * it while AskBtStateTask reads it on a background thread. Only the value 3 enables the start
	 * button.
	 */
	volatile int mBTState;
	boolean bIsInterfaceUsb = false;

    //Handler to receive message and operate UI widgets
	final Messenger inMessenger = new Messenger(new IncomingHandler((TabbedActivity) getActivity()));
	/**
	 * Set only in onServiceConnected and cleared only in onServiceDisconnected, so it can still
	 * hold a messenger after doUnbindService.
	 */
	private Messenger outMessenger = null;
    /**
     * Set as soon as bindService is called, before any connection exists, so doUnbindService knows
     * whether unbindService is needed.
     */
    boolean mIsBound;

    Handler customHandler;
	
	private SharedPreferences settings;
	
    private CustomProgressDialog progressBusy = null;

	/**
	 * Read by the AskBtStateTask loop on its background thread, so the poll stops once onStop
	 * clears it.
	 */
	volatile boolean bIsAlive;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.activity_tabbed_base, container, false);
		getActivity().setTitle(getResources().getString(R.string.alpha_base));
		return v;
	}

	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		bIsInterfaceUsb = settings.getBoolean("is_interface_usb", false);
		//UI button for NTRIP Setting
		btnNtripSettings = v.findViewById(R.id.btnNtripSettingsServer);
        btnNtripSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent NtripSetupIntent = new Intent(getActivity(), NtripServerSetupActivity.class);
                startActivity(NtripSetupIntent);
                // Pops the top back-stack entry of the activity's fragment manager once the
                // settings screen has been launched.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

		//UI button for NTRIP Start
		btnStartNtripServer = v.findViewById(R.id.btnStartNtripServer);
		btnStartNtripServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	JumpToNtripServerMainActivity();
            }
        });

		imageViewInfo3 = v.findViewById(R.id.imageViewInfo3);
		imageViewInfo3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Index 3 attaches the demo_link3 URL to the dialog's "Demo Video" text.
				ShowAlert(getActivity().getResources().getString(R.string.info3_title),
	    					getActivity().getResources().getString(R.string.info3_message), 3);
			}
		});

		String[] time_duration = {"1 min", "2 min", "3 min", "5 min", "10 min"};
		ArrayAdapter<String> time_adapter=new ArrayAdapter<>
				(getActivity(), R.layout.timeduration_spinner, time_duration);
		time_adapter.setDropDownViewResource(R.layout.time_duration_spinner_drop);

		// Defaults to true when the preference has never been saved.
		isBaseCoorBasedOnSurvey = settings.getBoolean("is_base_based_on_survey", true);

		customHandler = new Handler();
	}
	
    @Override
    public void onStop() {
    	// Cleared before unbinding so that a running AskBtStateTask stops polling.
    	bIsAlive = false;
    	doUnbindService();
        super.onStop();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		responseList = new ArrayList<>();
	}

	@Override
	public void onResume() {
		// Must be true before AskBtStateTask starts, otherwise its loop exits at once without
		// waiting.
		bIsAlive = true;
		super.onResume();
		// Binding comes before the task because mBTState changes only when the service sends state
		// messages back through inMessenger.
		doBindService();
		new AskBtStateTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("jim", "Back from Activity");
	}
	

    /**
     * Builds a dialog on the UI thread with a "Demo Video" link chosen by index. Values 0 to 4
     * pick demo_link0 to demo_link4, a negative index hides the link line, and any other value
     * shows the text with no link.
     */
    void ShowAlert(final String title, final String message, final int index)
    {
    	getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {				     
				    	
		    	View alert_layout = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog, null);
				TextView tv = alert_layout.findViewById(R.id.demo);

				SpannableString ss = new SpannableString("Demo Video");

				if (index < 0) {
					tv.setVisibility(View.INVISIBLE);
				}
				else {
					switch (index) {
					case 0:
						// The span 0..10 covers exactly the ten characters of "Demo Video".
						ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link0)), 0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 1:
						ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link1)), 0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 2:
						ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link2)), 0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 3:
						ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link3)), 0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case 4:
						ss.setSpan(new URLSpan(getResources().getString(R.string.demo_link4)), 0,10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					default:
						break;
					}
				}

				tv.setText(ss);
				// Without LinkMovementMethod, taps on the URLSpan would not open the link.
				tv.setMovementMethod(LinkMovementMethod.getInstance());

				TextView tv2 = alert_layout.findViewById(R.id.message);
				tv2.setText(message);
		    	
		       new AlertDialog.Builder(getActivity())
		       .setIcon(R.drawable.bulb)
		       .setTitle(title)
		       .setView(alert_layout)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		           }
		       })
		       .show();
		    }
		});
    }
    
    /**
     * Plain variant with a text message and no demo link.
     */
    void ShowAlert(final String title, final String message)
    {
    	getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {				     
		       new AlertDialog.Builder(getActivity())
		       .setIcon(R.drawable.bulb)
		       .setTitle(title)
		       .setMessage(message)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		           }
		       })
		       .show();
		    }
		});
    }
    
    /**
     * Same plain dialog, but pressing OK starts a new AskBtStateTask, so the user can retry the
     * wait after following the prompt.
     */
    void ShowAlertOkToAskBtState(final String title, final String message)
    {
    	getActivity().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {				     
		       new AlertDialog.Builder(getActivity())
		       .setIcon(R.drawable.bulb)
		       .setTitle(title)
		       .setMessage(message)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   new AskBtStateTask().execute();
		           }
		       })
		       .show();
		    }
		});
    }
    
    /**
     * Dispatches messages from SendCommandService on msg.what. Messages that arrive while the
     * fragment has no activity are dropped by the getActivity() check.
     */
    class IncomingHandler extends Handler
	{
		private final WeakReference<TabbedActivity> mTarget;
		
		IncomingHandler(TabbedActivity target)
		{
			mTarget = new WeakReference<>(target);
		}

		/**
		 * counter counts state-2 reports that arrive within five seconds of the previous one;
		 * tsLastTime holds whole seconds.
		 */
		int counter = 0;
		Long tsLastTime = (System.currentTimeMillis()) / 1000;
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (BaseFragment.this.getActivity() != null) {

				switch (msg.what) {
					case 0:
						// Code 0 ends the link to the service: the fragment unbinds from it and
						// stops it.
						informOfServiceThreadSuicide();
						break;
					case 3:
						break;
					case 13: //MSG_RESTART_DEVICE

						Log.d("jim", "will restart");
						getActivity().getSupportFragmentManager().popBackStack();

						break;
					case 14: //MSG_SEND_MESSAGE_TO_DEVICE_RESPONSE
						Bundle b = msg.getData();
						byte[] batch = b.getByteArray("data");
						// Wraps the raw reply bytes and appends them to responseList, which
						// onCreate recreates empty; any reply also enables the start button.
						Esp32Command resp = new Esp32Command(batch, batch.length);
						responseList.add(resp);

						btnStartNtripServer.setTextColor(getResources().getColor(R.color.colorText));
						btnStartNtripServer.setEnabled(true);

						System.out.println("Got data from BT BaseFragment");
						break;
					case 205: //Bluetooth state update
						Bundle mbundle = msg.getData();
						mBTState = (Integer) mbundle.get("BtState");

						// Example: with tsLastTime at 100, state-2 reports at 102, 104, 106 and
						// 108 raise counter to 1, 2, 3 and 4. Because 4 exceeds 3, it drops back
						// to 0. A report 5 or more seconds after the last one also resets it.
						if (mBTState == 2) {
							Long tsTime = (System.currentTimeMillis()) / 1000;
							if (tsTime - tsLastTime < 5) {
								counter++;
							} else {
								counter = 0;
							}

							tsLastTime = tsTime;
							if (counter > 3) {
								counter = 0;
							}
						}
						// Only state 3 shows the active play icon and enables the start button.
						// Every other state greys the button out and disables it.
						if (mBTState == 3) {
							btnStartNtripServer.setBackground(getResources().getDrawable(R.drawable.play));
							btnStartNtripServer.setEnabled(true);
						} else {
							btnStartNtripServer.setBackground(getResources().getDrawable(R.drawable.play_grey));
							btnStartNtripServer.setEnabled(false);
						}

						Log.d("", String.format("BT State = %d  BaseFragment", mBTState));

						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Blocks the calling thread, checking once a second, until mBTState becomes 3. An interrupt is
	 * printed and the wait continues.
	 */
	void WaitForBtReady()
	{
		while((mBTState != 3))
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	//For background thread to wait for BT response
	public class AskBtStateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
	    protected Boolean doInBackground(final Void... command_in) {
			System.out.println("=====Start AskBtStateTask" );

			// Polls every 500 ms. After 18 sleeps, about 9 seconds, the 19th pass shows the retry
			// dialog and leaves the loop. The loop also ends as soon as state 3 arrives or
			// bIsAlive is cleared, and the result is always true.
			int waitRespCount = 0;
			while( (mBTState != 3) && bIsAlive)
			{
				waitRespCount ++;
				if(waitRespCount <= 18)
				{
					try {
						Thread.sleep(500);
						} catch (InterruptedException e) {
						e.printStackTrace();
						}
				}
				else{
					// Called from the background thread. ShowAlertOkToAskBtState posts the dialog
					// to the UI thread itself.
					ShowAlertOkToAskBtState(getActivity().getResources().getString(R.string.action_required),
                					getActivity().getResources().getString(R.string.restart_device_base));
					break;
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) 
		{

		} 
	}
	
	/**
	 * Stops SendCommandService before launching the server screen for a result with request code
	 * 0. onActivityResult only logs the return.
	 */
	void JumpToNtripServerMainActivity()
	{
		getActivity().stopService(new Intent(getActivity(), SendCommandService.class));
		System.out.println("=====Start NtripServerMainActivity");
		Intent Main2ServerIntent = new Intent(getActivity(), NtripServerMainActivity.class);
		BaseFragment.this.startActivityForResult(Main2ServerIntent, 0);
	}

	/**
	 * Unbinds before stopService because Android keeps a service that is bound with
	 * BIND_AUTO_CREATE running until such bindings are released.
	 */
	void informOfServiceThreadSuicide(){
		doUnbindService(); //in this case we probably did not unbind
		getActivity().stopService(new Intent(getActivity().getBaseContext(), SendCommandService.class));
	}

	//Connection to SendCommandService
    private ServiceConnection mConnection = new ServiceConnection() {
        // Sends what 1 with inMessenger as replyTo, then what 3 and what 7 with zero arguments. A
        // RemoteException silently ends the sequence.
        public void onServiceConnected(ComponentName className, IBinder service) {
            outMessenger = new Messenger(service);
            
            try
            {
            	Message msg = Message.obtain(null, 1);
                msg.replyTo = inMessenger;
        		outMessenger.send(msg);
        		msg = Message.obtain(null, 3, 0, 0);
                
            	outMessenger.send(msg);
            	msg = Message.obtain(null, 7, 0, 0);
            	outMessenger.send(msg);
        		}
        	catch (RemoteException e) {
        		}
        	}

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost unexpectedly.
            outMessenger = null;
        	}
        };
        
    //Unregisters from the service and unbinds
    void doUnbindService() {
        // The mIsBound guard means that calls from both onStop and informOfServiceThreadSuicide
        // unbind only once.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (outMessenger != null) {
                try {
                    // Sends what 2 with inMessenger as replyTo before the connection is dropped.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = inMessenger;
                    outMessenger.send(msg);
                	} 
                catch (RemoteException e) {
                	}
                }
            
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        	}
    	}
    
    //Binds to SendCommandService
    void doBindService() {
    	getActivity().bindService(new Intent(getActivity(), SendCommandService.class), mConnection, Context.BIND_AUTO_CREATE);
    	System.out.println("Connecting...");
    	mIsBound = true;
    	// On the first bind outMessenger is still null, so onServiceConnected sends the what-3 and
    	// what-7 messages. After a stop and resume, the earlier messenger is kept and receives
    	// them right away.
    	if (outMessenger != null) {
    		try {
    			Message msg = Message.obtain(null, 3, 0, 0);
    			msg.replyTo = inMessenger;
    			outMessenger.send(msg);
    			msg = Message.obtain(null, 7, 0, 0);
    			outMessenger.send(msg);
            	} 
    		catch (RemoteException e) 
    		{
    			System.out.println(e.toString());
    			}
    		}
    	}
    
    /**
     * Creates and shows the busy dialog on the UI thread, trying creation a second time if the
     * first call returns null.
     */
    private void startBusyDialog(){
    	try {
	    	getActivity().runOnUiThread(new Runnable() {
		        public void run() {
		        	progressBusy = CustomProgressDialog.createDialog(getActivity());
	    			if(progressBusy==null)
	    				progressBusy = CustomProgressDialog.createDialog(getActivity());    			
	    			if(progressBusy!=null)
	    				progressBusy.show();
	    			}
	    		});
    	}catch (Exception e) {
    		System.out.println("startBusyDialog error");
			if (e != null)
				e.printStackTrace();
		} 
    	
    }
    
    /**
     * Dismisses the dialog and clears progressBusy on the UI thread, so the next startBusyDialog
     * builds a fresh one.
     */
    private void stopBusyDialog(){
    	try {
	    	getActivity().runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	if(progressBusy!=null)
	        		{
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
}
