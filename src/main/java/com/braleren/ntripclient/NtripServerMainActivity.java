/*
 * Streams a GNSS receiver's Bluetooth output to an NTRIP caster as a base station and shows the
 * base position decoded from that stream. Handler messages drive the flow: a delayed connect opens
 * an RFCOMM socket, success runs the caster login and starts a read thread, each received chunk is
 * forwarded over TCP and fed byte by byte to a framing state machine, and any connect or read
 * failure closes every socket and retries. Completed RTCM 1005 or STQ DF frames go to nested
 * parsers that convert ECEF coordinates and write the static latitude and longitude fields, which
 * the handler redraws after every chunk.
 */
package com.braleren.ntripclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * Owns the Bluetooth and caster sockets, the connection flags and the parser state; the
 * main-thread handler and several short-lived worker threads all read and write these fields.
 */
public class NtripServerMainActivity extends Activity {
	EditText edtSend;
	Button btnSend;
	// 按鈕宣告
	Button btnBackStop;

	ScrollView svResult;
	// 接收data
	private ArrayList<Integer> nNeeds;
	private ArrayList<String> sRecvs;

	// 狀態
	private int nCurrent;

	BluetoothAdapter btAdapt = null;
	// 蓝牙socket
	public static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	BluetoothSocket btSocket = null;
	// 流
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	/**
	 * Keeps the Bluetooth read loop running; it becomes true once the Bluetooth link is up, just
	 * before the read thread logs in to the caster, and it is cleared by the failure branch,
	 * onDestroy and closeAndExit before they close the streams, so a read that fails then reports
	 * no lost link.
	 */
	volatile Boolean bConnect = false;
	String strName = null;
	String strAddress = null;
	/**
	 * True between onStart and onStop; the alert dialogs appear only while it is set.
	 */
	boolean active;
	boolean bInitialized = false;
	/**
	 * totalBytesSent counts bytes forwarded after an accepted login; progressBarUploadProgress is
	 * derived from it and cycles through 0..99.
	 */
	int progressBarUploadProgress = 0;
	int totalBytesSent = 0;
	private CustomProgressDialog progressBusy = null;

	String strBasePositioning;
	String strNtripCaster;
	String strLogInInfo;
	TextView textBaseStaticOrNot;
	TextView textLoginInfoCorrectOrNot;
	TextView textConnectOrNot;
	TextView textBaseLatitude;
	TextView textBaseLongitude;


    Boolean bUseRtcm = false;
	AlertDialog alertDialog;

	//NTRIP
	ProgressBar progressBarUpload;
	TextView textviewUploadProgress;
    Context thisContext;
	//NTRIP
	String serverIp;
	String port;
	String mountpoint;
	String passwordServer;
	private SharedPreferences settings;
	//NTRIP
	Thread sendToTcpThread;
	// One writer and one parser thread at a time, each taking the chunks in the order they came;
	// an idle thread ends after a second.
	private final ThreadPoolExecutor toCaster = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final ThreadPoolExecutor toParser = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Base position as written by the parsers, multiplied by 100; every display divides by 100
	 * again. These fields are static, so both nested parser classes can write them without a
	 * reference to the activity.
	 */
	public static double latitude;
	public static double longitude;

	/**
	 * Counts reconnect attempts; nothing in this class resets it, so at most four retries happen
	 * per activity instance before the restart alert appears.
	 */
	int failCounter=0;

	public NtripServerMainActivity() {
	}

	/**
	 * Stops early when there is no Bluetooth adapter or it is not switched on, which happens
	 * before the receiver is registered; onDestroy tolerates that. Otherwise it schedules the
	 * first connect one second out, so the views bound below are set before any handler message
	 * can touch them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_server_main);
		System.out.println("NtripServerMainActivity onCreate");
		readData();

		getIntent().getExtras();


		btAdapt = BluetoothAdapter.getDefaultAdapter();

		//判断手机蓝牙是否已经打开
		if (btAdapt == null) {
			finish();
			return;
		}

		int state = btAdapt.getState();
		if (state != BluetoothAdapter.STATE_ON) {

			finish();
			return;
		}

		//Register Receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		registerReceiver(connectDevices, filter);

		//link buletooth device
		mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, 1000);

		// back & stop button
		btnBackStop = findViewById(R.id.btnBackStop);
		btnBackStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Hands the 0x412 result code back to the caller before closing.
				setResult(0x412, intent);
				finish();
			}
		});

		//Ntrip
		progressBarUpload =this.findViewById(R.id.probar_upload);
        // setProgressTintList exists only from API 21, so older devices keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progressBarUpload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
		}
		textviewUploadProgress = findViewById(R.id.textviewUploadProgress);
		// 宣告
		textBaseStaticOrNot = findViewById(R.id.textBaseStaticOrNot);
		textLoginInfoCorrectOrNot = findViewById(R.id.textLoginInfoCorrectOrNot);
		textConnectOrNot = findViewById(R.id.textConnectOrNot);
		textBaseStaticOrNot.setText(getResources().getString(R.string.base_invalid));
		textBaseLatitude = findViewById(R.id.textBaseLatitude);
		textBaseLongitude = findViewById(R.id.textBaseLongitude);
		////Ntrip
		thisContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Every value defaults to the empty string when its key is missing; an empty Bluetooth address
	 * later makes getRemoteDevice throw inside the connect thread, which routes into the retry
	 * path.
	 */
	public void readData(){
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		serverIp = settings.getString("ntripcasterip_server", "");
		port = settings.getString("ntripcasterport_server", "");
		mountpoint = settings.getString("ntripstream_server", "");
		passwordServer = settings.getString("ntrippassword_server", "");
		strName = settings.getString("bluetooth_name", "");
		strAddress = settings.getString("bluetooth_mac", "");
		System.out.println("");
	}

	// Handler message codes
	private static final int MESSAGE_READ = 2;
	private static final int MESSAGE_WRITE = 3;
	private static final int MESSAGE_TOAST = 5;
	private static final int MESSAGE_CONNECT = 6;
	private static final int MESSAGE_CONNECT_SUCCEED = 7;
	private static final int MESSAGE_EXCEPTION_RECV = 8;
	private static final int MESSAGE_RECV = 10;
	private static final int MESSAGE_CONNECT_LOST = 11;
	// hex string conversion
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Scratch state shared by the static state functions. messageLength counts the bytes of the
	 * frame in progress, and messageType records the kind of the most recently completed frame,
	 * which ParsingMessage dispatches on.
	 */
	private static int messageLength = 0;
	private static MessageType messageType = MessageType.Unknown;
	private static byte[] parsingBuffe = new byte[4096];
	/**
	 * Write index into parsingBuffer; Parsing resets it to zero when a frame completes or the
	 * state machine falls back to NoComing.
	 */
	private static int bi = 0;
	// A0 A1 Msg m1 m2 Msg0 Msg1 ... Msgm1 Msgm2 checksum CR LF
	private static int stqMessageSize = 0;
	private static int stqMessageReceivedSize = 0;
	// RTCM3 preamble (8bit) reserved(6bit) message_size(10bit) message_type(12bit) msg0 msg1 ... CRC24Q(3byte)
	private static int rtcmMessageSize = 0;
	private static int rtcmReceivedMessageSize = 0;
	private static int rtcmType = 0;
	/**
	 * Holds the frame being assembled, starting at its first sync byte, so the parsers can index
	 * header bytes at fixed offsets.
	 */
	private static byte[] parsingBuffer = new byte[4096];

	/**
	 * Runs on the main thread, so every case here may touch views; the worker threads only post
	 * codes and data here instead of changing the UI themselves.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MESSAGE_READ:
					Log.d("", "MESSAGE_READ");
					break;

				case MESSAGE_WRITE:
					Log.d("", "MESSAGE_WRITE");
					break;

				case MESSAGE_TOAST:
					Log.d("", "MESSAGE_TOAST");
					Toast.makeText(getApplicationContext(),
							msg.getData().getString("toast"),
							Toast.LENGTH_SHORT).show();
					break;

				case MESSAGE_CONNECT:
					Log.d("", "MESSAGE_CONNECT");
					// The blocking connect() runs off the main thread. Any failure, including a
					// malformed or empty address, clears the Bluetooth fields and posts
					// MESSAGE_EXCEPTION_RECV, so the shared failure branch decides whether to
					// retry.
					new Thread(new Runnable() {
						public void run() {
							try {
								UUID u = UUID.fromString(SPP_UUID);
								BluetoothDevice device = btAdapt.getRemoteDevice(strAddress);
								btSocket = device.createInsecureRfcommSocketToServiceRecord(u);
								btSocket.connect();

								InputStream tmpIn = btSocket.getInputStream();
								OutputStream tmpOut = btSocket.getOutputStream();
								// The streams are published only after connect() returns, just
								// before success is posted.
								mmInStream = tmpIn;
								mmOutStream = tmpOut;
								mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCEED);
							} catch (Exception e) {
								bConnect = false;
								mmInStream = null;
								mmOutStream = null;
								btSocket = null;
								e.printStackTrace();
								mHandler.sendEmptyMessage(MESSAGE_EXCEPTION_RECV);
								return;
							}
						}
					}).start();

					break;

				case MESSAGE_CONNECT_SUCCEED:
					Log.d("", "MESSAGE_CONNECT_SUCCEED");
					textBaseLatitude.setText(String.format("%3.9f", latitude/100));
					textBaseLongitude.setText(String.format("%4.9f", longitude/100));
					// Must be set before the read thread starts, because the thread checks it
					// before its first read and would otherwise exit at once.
					bConnect = true;

					//Thread
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// initNtrip joins its worker, so the read thread, not the main
								// thread, waits for the whole caster login. The flags that worker
								// sets are posted to the main thread ahead of the first chunk.
								initNtrip();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Reads up to 1024 bytes at a time; each chunk is copied into an array
							// of exactly the bytes read, so the handler owns that array while buf2
							// is reused.
							byte[] buf2=new byte[1024];
							int buf2_len=0;
							while(bConnect)
                            {
								try {

									buf2_len=mmInStream.read(buf2);
									// A return below 1 also covers -1 at end of stream, so a
									// closed stream keeps polling every 100 ms until bConnect is
									// cleared.
									if(buf2_len < 1) {
										Thread.sleep(100);
										continue;
									}

									byte[] buf3 = new byte[buf2_len];
									System.arraycopy( buf2, 0, buf3, 0, buf2_len);
									// arg1 carries the chunk length and obj the copied bytes;
									// MESSAGE_RECV copies them again into bBuf.
									mHandler.obtainMessage(MESSAGE_RECV, buf2_len, -1, buf3).sendToTarget();

									Thread.sleep(100);
								} catch (Exception exp) {
									Log.e("BlueToothTool", "Recv thread:" + exp.getMessage());
									// A read ended by this screen's own teardown is no lost link.
									if (bConnect) mHandler.sendEmptyMessage(MESSAGE_CONNECT_LOST);
									break;
								}
                            }
							Log.e("BlueToothTool", "Exit while");
						}
					}).start();
					break;

				// bluetooth接收
				case MESSAGE_RECV:
					Log.d("", "MESSAGE_RECV");
					if( ! bInitialized) {
						bInitialized = true;
					}

					// bBuf and iBufSize are fields; the sender and the parser queued below each
					// take this chunk from them as they are queued.
					iBufSize = msg.arg1;
					bBuf=new byte[iBufSize];
					System.arraycopy((byte[]) msg.obj, 0, bBuf, 0, iBufSize);

					// bCasterConnected becomes true on any caster reply, including a rejected
					// password or an ERROR line, so forwarding and parsing start in all of those
					// cases. Nothing is forwarded while the login is pending or after it ended in
					// an exception.
					if(bCasterConnected){
						sendToTCP();
						Parsing(bBuf);
					}
					// Only an accepted login also sets bAccPassCorrect, which gates the byte
					// counter and the progress bar.
					if(bCasterConnected&&bAccPassCorrect){
						totalBytesSent+=iBufSize;
						textviewUploadProgress.setText(Common.ReformNumer(String.valueOf(totalBytesSent)));
						// The bar wraps every 10000 bytes. For 12345 bytes sent, 12345/100 = 123
						// and 123 % 100 = 23.
						progressBarUploadProgress=totalBytesSent/100%100;
						progressBarUpload.setProgress(progressBarUploadProgress);
					}

					// Redrawn after every chunk because parser threads update the static fields on
					// their own, so a new position can appear one chunk late.
					textBaseLatitude.setText(String.format("%3.9f", latitude/100));
					textBaseLongitude.setText(String.format("%4.9f", longitude/100));
					break;

				// bluetooth exception
				case MESSAGE_CONNECT_LOST:
				case MESSAGE_EXCEPTION_RECV:
					Log.d("jim", "MESSAGE_EXCEPTION_RECV & MESSAGE_CONNECT_LOST");
					bConnect = false;
					try {

						if (mmInStream != null) {
							mmInStream.close();
						}
						if (mmOutStream != null) {
							mmOutStream.close();
						}
						if (btSocket != null) {
							btSocket.close();
						}
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						Log.e("BlueToothTool", "Close Error");
						e.printStackTrace();
					}
					finally {
						mmInStream = null;
						mmOutStream = null;
						btSocket = null;
						bConnect = false;
						// Nulling socket and its stream makes initNtrip open a fresh caster
						// connection after the next successful Bluetooth connect; nothing is
						// forwarded until it has logged in.
						socket = null;
						outputStream = null;
						bCasterConnected = false;
						bAccPassCorrect = false;
					}
					// A closing screen reconnects no more.
					if (isFinishing() || isDestroyed()) break;
					// reconnect bluetooth
                    if(failCounter<4) {
						IntentFilter filter = new IntentFilter();
						filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
						filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
						registerReceiver(connectDevices, filter);

						mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, 300);
						failCounter++;
					}
					else {
						showAlertRestartBT();
					}
					break;
			}
		}
	};

	/**
	 * Registered for ACL connect and disconnect broadcasts, but it only logs the action;
	 * reconnection is driven by read and connect failures, not by these events.
	 */
	private BroadcastReceiver connectDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("BlueToothTool", "Receiver:" + action);
			if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
				// bluetooth link established
			} else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
				// bluetooth link lost
			}

		}
	};


	// Received bluetooth data
	int iBufSize;
	byte[] bBuf;

	/**
	 * Produces two uppercase digits per byte, high nibble first; {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns negative bytes into 128..255 before the nibbles are split.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	//NTRIP
    Socket socket = null;
	PrintWriter printWriter = null;
	OutputStream outputStream  = null;
	BufferedReader bufferedReader = null;
	/**
	 * bCasterConnected gates forwarding and parsing, while bAccPassCorrect gates only the upload
	 * counter. Both are written on the main thread through runOnUiThread, and bCasterConnected is
	 * also cleared by the writer that finds the caster gone.
	 */
	volatile boolean bCasterConnected = false;
	boolean bAccPassCorrect = false;
	/**
	 * Connects to serverIp:port with a ten-second timeout unless a socket already exists, sends
	 * the NTRIP SOURCE request and reads a single reply line. Replies containing "Bad Password" or
	 * "ERROR" mark the caster as connected but not accepted. Anything else, including a null reply
	 * from a closed stream, counts as accepted after a one-second pause. Exceptions are only
	 * logged, which leaves both flags false.
	 */
	void initNtrip() throws InterruptedException {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if(socket==null)
					{
						SocketFactory socketFactory = SocketFactory.getDefault();
						socket = socketFactory.createSocket();
						InetSocketAddress endpointSocketAddr = new InetSocketAddress(serverIp, Integer.parseInt(port));
						socket.connect(endpointSocketAddr, 10000);
					}

					// The request is the SOURCE line with the password and mount point, an agent
					// header and a blank line; println then appends one more line separator.
					String msg="SOURCE "+passwordServer+" "+mountpoint+"\r\nSource-Agent: NTRIP NtripServerCMD/1.0\r\n" + "\r\n";
					printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					printWriter.println(msg);
					printWriter.flush();
					bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Only the first reply line is inspected; readLine blocks until the caster
					// answers or closes the connection.
					String acc = bufferedReader.readLine();
					if (acc != null && acc.contains("Bad Password")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bCasterConnected = true;
								btnBackStop.setText(getResources().getString(R.string.back));
								textLoginInfoCorrectOrNot.setText(getResources().getString(R.string.bad_password));
							}
						});

					}else if (acc != null && acc.contains("ERROR")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textLoginInfoCorrectOrNot.setText("Error");
								bCasterConnected = true;
								bAccPassCorrect = false;
								btnBackStop.setText(getResources().getString(R.string.back));
							}
						});
                    }else {
                        // The pause happens on the worker before the flags are posted, so the read
                        // thread also waits for it in join.
                        Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textConnectOrNot.setText("Connected");
								textLoginInfoCorrectOrNot.setText("Correct");
								bAccPassCorrect = true;
								bCasterConnected = true;
							}
						});
					}
				}
				catch (UnknownHostException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (final Exception exp) {
					Log.e("jim", exp.toString());
				}
			}
		});
		thread.start();
		thread.join();
	}

	/**
	 * Writes the current chunk to the caster off the main thread, so it never blocks on the
	 * network; the chunks go out one after another in order. If no socket exists it opens a plain
	 * Socket without the SOURCE handshake. A failed write means the caster is gone: forwarding
	 * stops and the failure branch reconnects.
	 */
	void sendToTCP(){
		// This chunk, kept here: the fields change with the next chunk before the writer runs.
		final byte[] bBuf = this.bBuf;
		final int iBufSize = this.iBufSize;

		sendToTcpThread=new Thread(new Runnable(){
			public void run(){

				try
				{
					// Chunks queued before the caster went away are dropped.
					if (!bCasterConnected) return;
					if(socket==null)
						socket=new Socket(serverIp, Integer.parseInt(port));
					if(outputStream==null)
						outputStream=socket.getOutputStream();
					System.out.println(String.format("Going to send %d bytes", iBufSize));
					outputStream.write(bBuf);
					outputStream.flush();
					Log.d("", "Sent " + bBuf.length + " bytes");
				}
				catch (UnknownHostException e) {
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					if (bCasterConnected) {
						bCasterConnected = false;
						mHandler.sendEmptyMessage(MESSAGE_CONNECT_LOST);
					}
				}
				catch (final Exception exp)
				{

				}
			}
		});
		toCaster.execute(sendToTcpThread);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when onCreate finished before
	 * registering, so that case is swallowed. The rest mirrors the handler's failure teardown and
	 * also clears bConnect, so the read loop's condition fails.
	 */
	@Override
	protected void onDestroy()
	{
		try {
			unregisterReceiver(connectDevices);
		} catch (IllegalArgumentException e) {
			// receiver was never registered
		}

		Log.e("BlueToothTool", "Free detail");
		bConnect = false;
		mHandler.removeCallbacksAndMessages(null);
		try {
			if (mmInStream != null) {
				mmInStream.close();
			}
			if (mmOutStream != null) {
				mmOutStream.close();
			}
			if (btSocket != null) {
				btSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e("BlueToothTool", "Close Error");
			e.printStackTrace();
		}
		finally {
			mmInStream = null;
			mmOutStream = null;
			btSocket = null;
			bConnect = false;
			socket = null;
		}
		super.onDestroy();
	}

	// Send a message over bluetooth
	public void send(String str) {
		// only send while connected
		if (false == bConnect)
			return;

		// Writes the string's bytes in the platform default charset. It does nothing when not
		// connected or when no stream exists, and write errors are swallowed.
		try {
			if( null == mmOutStream )
				return;
			mmOutStream.write(str.getBytes());
			addLog("?\ufffd\ufffd?" + str + "\r\n");
		} catch (Exception e) {
			;
		}
	}

	//退出
	public void closeAndExit()
	{
		// Clearing bConnect first and then sleeping 100 ms, the read loop's own pause, gives the
		// read thread a chance to see the flag before its stream is closed. The caster socket is
		// left for onDestroy, which runs after finish.
		if(bConnect)
		{
			bConnect = false;

			try {
				Thread.sleep(100);
				if (mmInStream != null) {
					mmInStream.close();
				}
				if (mmOutStream != null) {
					mmOutStream.close();
				}
				if (btSocket != null) {
					btSocket.close();
				}
			} catch(Exception e) {
				Log.e("BlueToothTool", "Close error...");
				e.printStackTrace();
			}
		}
		finish();
	}

	//退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// do back
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key is consumed here, so the Bluetooth link is shut down before the
			// activity closes instead of the default back handling running.
			closeAndExit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Convert bytes to a string
	public static String bytesToString(byte[] byteArray, int iSize) {
		// Casts each byte straight to char, so only 0..127 map to the same characters; (byte)0xE9
		// sign-extends to U+FFE9. Exactly iSize bytes are read, and iSize must not exceed the
		// array length.
		StringBuffer strBuff = new StringBuffer("");
		char ch = 0;
		for (int i=0; i < iSize; i++) {
			ch = (char) byteArray[i];
			strBuff.append(ch);
		}
		return strBuff.toString();
	}


	// Scroll the log to the bottom
	public void addLog(final String msg) {
		svResult.post(new Runnable() {
			@Override
			public void run() {
				svResult.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	class ClickEvent implements View.OnClickListener, View.OnTouchListener{
		@Override
		public void onClick(View v) {
			if(v == btnSend) {
				if( edtSend.length() < 1) {
					Toast.makeText(NtripServerMainActivity.this, "\u8bf7\ufffd??\ufffd\ufffd??\ufffd\u9001\ufffd??\ufffd\u5bb9~~", 500).show();
					return ;
				}
				send(edtSend.getText().toString());
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch to normal click handling.
			return false;
		}

	}
	/**
	 * Picks the start state from a possible sync byte: 0xA0 starts an STQ binary frame, '$' an
	 * NMEA sentence, 0xD3 an RTCM3 frame, 0xB5 UbloxHeaderB5 and 0x0D UnknownMessage0D; any other
	 * byte stays in NoComing. Every other state calls this on a byte it rejects, so that byte can
	 * still begin the next frame.
	 */
	private static ParsingState NoComingM(byte temp) {
		Thread.currentThread().getStackTrace();
		switch (temp)
		{
			case (byte)0xA0:
				return ParsingState.StqHeaderA0;

			case 0x24:
				return ParsingState.NmeaHeaderDoller;

			case (byte)0xD3:
				return ParsingState.RtcmHeaderD3;

			case (byte)0xB5:
				return ParsingState.UbloxHeaderB5;

			case 0x0D:
				return ParsingState.UnknownMessage0D;

			default:
				return ParsingState.NoComing;
		}
	}
	/**
	 * After A0 only A1 continues the STQ header; anything else is checked again as a possible
	 * start byte.
	 */
	private ParsingState StqHeaderA0M(byte temp)
	{
		switch (temp)
		{
			case (byte)0xA1:
				return ParsingState.StqHeaderA1;
			default:
				return NoComingM(temp);
		}
	}
	/**
	 * Takes the high byte of the length; a byte above 8 is rejected here and checked again as a
	 * start byte.
	 */
	private ParsingState StqHeaderA1M(byte temp)
	{
		if (temp > 8)
		{
			return NoComingM(temp);
		}
		else
		{
            stqMessageSize = temp << 8;
		}
		return ParsingState.StqHeaderS1;
	}
	/**
	 * Adds the low byte, and a total length of zero is rejected. messageLength 4 counts A0, A1 and
	 * both length bytes, and the payload counter restarts.
	 */
	private ParsingState StqHeaderS1M(byte temp)
	{
		if (temp == 0 && stqMessageSize == 0)
		{
			return NoComingM(temp);
		}
		stqMessageSize = stqMessageSize | (temp & 0xFF);
		messageLength = 4;
		stqMessageReceivedSize = 0;
		return ParsingState.StqHeaderS2;
	}
	/**
	 * Counts the payload bytes and the checksum byte after them. The counter advances while it is
	 * at most stqMessageSize, so size+1 bytes are taken, and the next byte must then be CR.
	 * Example: size 3 takes four bytes (counter 0..3 becomes 4), then 0x0D moves to StqEol0D.
	 */
	private ParsingState StqHeaderS2M(byte temp)
	{
		messageLength++;
		if (stqMessageReceivedSize <= stqMessageSize)
		{
			stqMessageReceivedSize++;
			return ParsingState.StqHeaderS2;
		}
		else // stqMessageReceivedSize > stqMessageSize
		{
			if (temp == 0x0D || temp == '\r')
			{
				if (stqMessageReceivedSize == stqMessageSize + 1)
				{
					return ParsingState.StqEol0D;
				}
			}
			return NoComingM(temp);
		}
	}
	/**
	 * A LF after that CR completes the frame and records it as StqBinary.
	 */
	private ParsingState StqEol0DM(byte temp)
	{
		if (temp == 0x0A || temp == '\n')
		{
			messageType = MessageType.StqBinary;
			return ParsingState.ParsingDone;
		}
		return NoComingM(temp);
	}
	/**
	 * After '$' an upper-case letter must follow; messageLength 2 counts those two bytes.
	 */
	private static ParsingState NmeaHeaderDollerM(byte temp)
	{
		// header character
		if (temp >= 'A' & temp <= 'Z')
		{
			messageLength = 2;
			return ParsingState.NmeaBody;
		}
		else
		{
			return NoComingM(temp);
		}
	}
	/**
	 * Accepts bytes from 0x20 to 0x7E until CR. Any other byte, or a sentence already 128 bytes
	 * long, aborts the sentence.
	 */
	private static ParsingState NmeaBodyM(byte temp)
	{
		if (temp == '\r' || temp == 0x0D)
		{
			messageLength++;
			return ParsingState.NmeaEol0D;
		}
		// printable charaters
		if (temp < ' ' || temp >= 127 || messageLength >= 128)
		{
			return NoComingM(temp);
		}
		messageLength++;
		return ParsingState.NmeaBody;
	}
	/**
	 * A LF after CR completes an NmeaMessage frame.
	 */
	private static ParsingState NmeaEol0DM(byte temp)
	{
		if (temp == '\n' || temp == 0x0A)
		{
			messageType = MessageType.NmeaMessage;
			return ParsingState.ParsingDone;
		}
		return NoComingM(temp);
	}
	/**
	 * The byte after D3 holds six reserved bits that must be zero and the top two bits of the
	 * ten-bit length. Example: 0x01 gives rtcmMessageSize 256 before the low byte is added.
	 */
	private static ParsingState RtcmHeaderD3M(byte temp)
	{
		if ((temp & 0xFC) == 0)
		{
			rtcmMessageSize = (temp & 0x00FF) << 8;
		}
		else
		{
			return NoComingM(temp);
		}
		return ParsingState.RtcmHeaderS1;
	}
	/**
	 * The low length byte completes the size, and lengths of 7 or less are rejected. messageLength
	 * 3 counts D3 and both length bytes, and the body counter restarts.
	 */
	private static ParsingState RtcmHeaderS1M(byte temp)
	{
		rtcmMessageSize |= (temp & 0x00FF);
		if (rtcmMessageSize <= 7)
		{
			return NoComingM(temp);
		}
		rtcmReceivedMessageSize = 0;
		messageLength = 3;
		return ParsingState.RtcmHeaderS2;
	}
	/**
	 * Takes the first payload byte. This state and the next both add to rtcmReceivedMessageSize,
	 * so the end check in RtcmBodyM includes them.
	 */
	private static ParsingState RtcmHeaderS2M(byte temp)
	{
		rtcmType = temp << 4;
		messageLength++;
		rtcmReceivedMessageSize++;
		return ParsingState.RtcmBodyType1;
	}
	private static ParsingState RtcmBodyType1M(byte temp)
	{
		rtcmType = rtcmType | (temp >> 4);
		messageLength++;
		rtcmReceivedMessageSize++;
		return ParsingState.RtcmBody;
	}
	/**
	 * Ends the frame once rtcmReceivedMessageSize equals the payload length plus the three CRC
	 * bytes. Example: length 19 finishes on the 22nd byte after the length bytes, giving a 25-byte
	 * frame.
	 */
	private static ParsingState RtcmBodyM(byte temp)
	{
		messageLength++;
		rtcmReceivedMessageSize++;
		if (rtcmMessageSize + 3 != rtcmReceivedMessageSize)
		{
			return ParsingState.RtcmBody;
		}
		messageType = MessageType.RtcmMessage;
		return ParsingState.ParsingDone;
	}
	private static ParsingState UbloxHeaderB5M(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxHeader62M(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxClassM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxIdM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxSize1M(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxSize2M(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxBodyM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxChecksumAM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UbloxChecksumBM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UnknownMessage0DM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState UnknownMessage0AM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState HostLogHeaderSM(byte temp)
	{
		return NoComingM(temp);
	}
	private static ParsingState HostLogHeaderTM(byte temp)
	{
		return NoComingM(temp);
	}
	/**
	 * After a completed frame, the next byte is treated as a fresh start byte.
	 */
	private static ParsingState ParsingDoneM(byte temp)
	{
		return NoComingM(temp);
	}
	/**
	 * Dispatches one byte to the function for the current state and returns the next state.
	 * Parsing calls it once per byte and keeps the result in ps across chunks, so a frame split
	 * between Bluetooth reads continues where it stopped.
	 */
	ParsingState usingParsingTable(ParsingState parsingState, byte temp)
	{
		switch (parsingState)
		{
			case NoComing:
				return NoComingM(temp);

			case StqHeaderA0:
				return StqHeaderA0M(temp);

			case StqHeaderA1:
				return StqHeaderA1M(temp);

			case StqHeaderS1:
				return StqHeaderS1M(temp);

			case StqHeaderS2:
				return StqHeaderS2M(temp);

			case StqEol0D:
				return StqEol0DM(temp);

			case NmeaHeaderDoller:
				return NmeaHeaderDollerM(temp);

			case NmeaBody:
				return NmeaBodyM(temp);

			case NmeaEol0D:
				return NmeaEol0DM(temp);

			case RtcmHeaderD3:
				return RtcmHeaderD3M(temp);

			case RtcmHeaderS1:
				return RtcmHeaderS1M(temp);

			case RtcmHeaderS2:
				return RtcmHeaderS2M(temp);

			case RtcmBodyType1:
				return RtcmBodyType1M(temp);

			case RtcmBody:
				return RtcmBodyM(temp);

			case UbloxHeaderB5:
				return UbloxHeaderB5M(temp);

			case UbloxHeader62:
				return UbloxHeader62M(temp);

			case UbloxClass:
				return UbloxClassM(temp);

			case UbloxId:
				return UbloxIdM(temp);

			case UbloxSize1:
				return UbloxSize1M(temp);

			case UbloxSize2:
				return UbloxSize2M(temp);

			case UbloxBody:
				return UbloxBodyM(temp);

			case UbloxChecksumA:
				return UbloxChecksumAM(temp);

			case UbloxChecksumB:
				return UbloxChecksumBM(temp);

			case UnknownMessage0D:
				return UnknownMessage0DM(temp);

			case UnknownMessage0A:
				return UnknownMessage0AM(temp);

			case HostLogHeaderS:
				return HostLogHeaderSM(temp);

			case HostLogHeaderT:
				return HostLogHeaderTM(temp);

			case ParsingDone:
				return ParsingDoneM(temp);

			default:
				return ParsingState.HostLogHeaderT;
		}
	}


	/**
	 * Builds the dialog lazily and shows it on the UI thread, so it can be called from any thread.
	 * stopBusyDialog nulls it after dismissing, so each start after a stop creates a fresh dialog.
	 */
	private void startBusyDialog()
	{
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
			if(e!=null) {
				e.printStackTrace();
			}
		}
	}

	private void stopBusyDialog()
	{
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

			if(e!=null) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Dispatches on messageType, which the state machine set when the frame finished. STQ frames
	 * go to stqBinParser and return its result. RTCM frames go to rtcmParser, set bUseRtcm and
	 * always return false. Every other type is ignored.
	 */
	private boolean ParsingMessage(byte[] buffer, int size) {
		RtcmParser.RtcmType rtcmType = RtcmParser.RtcmType.RTCM_Unknown;
		StqBinaryParser.StqBinaryType stqBinaryType = StqBinaryParser.StqBinaryType.STQ_Unknown;
		switch (messageType) {
			case StqBinary:
				return stqBinParser.Process(buffer, size, stqBinaryType, null);

			case RtcmMessage:
				rtcmParser.Process(buffer, size, rtcmType);

				bUseRtcm = true;
				System.out.println("Use RTCM");
				return false;

			case NmeaMessage:
			case TextMessage:
			case Unknown:
			case UbloxMessage:
			case ReadError:
			default:
				return false;
		}
	}

	/**
	 * Kind of the last completed frame; the numbers are only exposed through getValue.
	 */
	public enum MessageType {
		Unknown(0),
		ReadError(1),
		StqBinary(2),
		NmeaMessage(3),
		RtcmMessage(4),
		UbloxMessage(5),
		TextMessage(6);

		private final int value;
		private MessageType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	/**
	 * States of the byte framing machine, grouped by frame kind. NoComing means between frames,
	 * and ParsingDone means the previous byte ended a frame.
	 */
	private enum ParsingState {
		NoComing(0),

		StqHeaderA0(1),
		StqHeaderA1(2),
		StqHeaderS1(3),
		StqHeaderS2(4),
		StqEol0D(5),

		NmeaHeaderDoller(6),
		NmeaBody(7),
		NmeaEol0D(8),

		RtcmHeaderD3(9),
		RtcmHeaderS1(10),
		RtcmHeaderS2(11),
		RtcmBodyType1(12),
		RtcmBody(13),

		UbloxHeaderB5(14),
		UbloxHeader62(15),
		UbloxClass(16),
		UbloxId(17),
		UbloxSize1(18),
		UbloxSize2(19),
		UbloxBody(20),
		UbloxChecksumA(21),
		UbloxChecksumB(22),

		UnknownMessage0D(23),
		UnknownMessage0A(24),

		HostLogHeaderS(25),
		HostLogHeaderT(26),

		ParsingDone(27);

		private final int value;
		ParsingState(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}

	}

	/**
	 * Decodes RTCM3 frames whose buffer starts at the D3 byte. It finds the message number and,
	 * for 1005, reads the three 38-bit ECEF coordinates and hands them to the ECEF helper to get
	 * latitude and longitude.
	 */
	public static class RtcmParser {

		///////// WGS-84 Coordinate Parameter /////////////////
		private final double a = 6378137;                       // meters
		private final double e = 8.1819190842622e-2;            // eccentricity
		private final double asq = Math.pow(a, 2);
		private final double esq = Math.pow(e, 2);
		///////////////////////////////////////////////////////

		ECEF ecef;

		public enum RtcmType {
			RTCM_Unknown (0),
			RTCM_1005    (1),
			RTCM_1077    (2),
			RTCM_1087    (3),
			RTCM_1107    (4),
			RTCM_1117    (5),
			RTCM_1127    (6);

			private final int value;
			RtcmType(int value) {
				this.value = value;
			}
			public int getValue() {
				return value;
			}
		}

		/**
		 * The twelve-bit message number spans buffer bytes 3 and 4: all of byte 3 shifted left by
		 * four, plus the high nibble of byte 4. Example: 0x3E and 0xD0 give 0x3E0 + 0xD = 1005.
		 */
		private RtcmType GetMessageType(byte[] pt, int len)
		{
			RtcmType msgType = RtcmType.RTCM_Unknown;

			int messageNumber = (pt[3] << 4) + ((pt[4] & 0xFF) >> 4);
			switch(messageNumber)
			{
				case 1087:
					msgType = RtcmType.RTCM_1087;
					break;

				case 1005:
					msgType = RtcmType.RTCM_1005;
					break;

				case 1077:
					msgType = RtcmType.RTCM_1077;
					break;

				case 1107:
					msgType = RtcmType.RTCM_1107;
					break;

				case 1117:
					msgType = RtcmType.RTCM_1117;
					break;

				case 1127:
					msgType = RtcmType.RTCM_1127;
					break;

				default:
					msgType = RtcmType.RTCM_Unknown;
					break;
			}
			return msgType;
		}

		public RtcmParser() {
		}

		/**
		 * Only message 1005 is decoded; every other message number, known or not, is left alone.
		 */
		public void Process(byte[] buffer, int size, RtcmType rtcmType) {
			RtcmType type = GetMessageType(buffer, size);
			switch (type) {
				case RTCM_1005:
					ParsingRtcm1005(buffer, size);
					break;

				case RTCM_1077:
				case RTCM_1087:
				case RTCM_1107:
				case RTCM_1117:
				case RTCM_1127:
				case RTCM_Unknown:
				default:
					break;
			}
		}

		/**
		 * Bit positions 34, 74 and 114 count from the start of the payload, and GetBitData38 adds
		 * the three header bytes. Each coordinate is 38 bits followed by two bits the code skips,
		 * which gives the 40-bit spacing.
		 */
		private void ParsingRtcm1005(byte[] buf, int len)
		{
			double staecefx = GetBitData38(buf, 34);  // Base Station X
			double staecefy = GetBitData38(buf, 74);  // Base Station Y
			double staecefz = GetBitData38(buf, 114); // Base Station Z

			SetStqLatLonAlt(staecefx, staecefy, staecefz);
		}

		private double[] ecef2lla(double[] ecef) {
			double x = ecef[0];
			double y = ecef[1];
			double z = ecef[2];

			double b = Math.sqrt(asq * (1 - esq));
			double bsq = Math.pow(b, 2);
			double ep = Math.sqrt((asq - bsq) / bsq);
			double p = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			double th = Math.atan2(a * z, b * p);
			double lon = Math.atan2(y, x);
			double lat = Math.atan2((z + Math.pow(ep, 2) * b * Math.pow(Math.sin(th), 3)), (p - esq * a * Math.pow(Math.cos(th), 3)));
			double N = a / (Math.sqrt(1 - esq * Math.pow(Math.sin(lat), 2)));
			double alt = p / Math.cos(lat) - N;
			lon = lon % (2 * Math.PI);
			return new double[]{lat, lon, alt};
		}

		/**
		 * Loads the three ECEF values in meters into a new ECEF object and returns its asLLA
		 * latitude and longitude; altitude is not returned.
		 */
		public double[] ecef2lla(Double[] ecefInput){
			ecef = new ECEF();
			ecef(ecefInput);

			double[] filterResult = new double[2];

			filterResult[0]=ecef.asLLA().getLat();
			filterResult[1]=ecef.asLLA().getLon();

			return filterResult;
		}
		/**
		 * Sets the coordinates on the current ecef object; ecef2lla creates that object first, and
		 * this method does not.
		 */
		public String ecef(Double[] ecefInput){
			ecef.setXPosition(new DistanceMetric( ecefInput[0], DistanceMetric.Unit.METERS));
			ecef.setYPosition(new DistanceMetric( ecefInput[1], DistanceMetric.Unit.METERS));
			ecef.setZPosition(new DistanceMetric( ecefInput[2], DistanceMetric.Unit.METERS));

			return ecef.toString();
		}

		/**
		 * Stores the helper's latitude and longitude times 100 in the activity's static fields;
		 * the handler divides by 100 again to show them.
		 */
		public void SetStqLatLonAlt(double ecef_x, double ecef_y, double ecef_z) {
			Double[] ecef = new Double[] {
					ecef_x,
					ecef_y,
					ecef_z
			};
			double[] stqLatLonAlt = ecef2lla(ecef);

			double stqLatitude = stqLatLonAlt[0];
			double stqLongitude = stqLatLonAlt[1];

			latitude = stqLatitude * 100;
			longitude = stqLongitude * 100;
		}

		/**
		 * Reads a signed 38-bit field in units of 0.0001 m and returns meters. pos must be 2
		 * modulo 8: pos/8 plus the three header bytes gives the byte holding the field's top six
		 * bits, and four whole bytes follow. Example: pos 34 reads the low six bits of buff[7] and
		 * then buff[8..11].
		 */
		double GetBitData38(byte[] buff, int pos)
		{
			byte[] temp = new byte[5];
			for (int i = 0; i < 5; i++) {
				temp[i] = 0;
			}
			int index = pos / 8;
			temp[0] = buff[index + 3];
			// Bit 0x20 is the field's sign bit. When it is set it is copied into the two unused
			// top bits, so temp[0] holds a sign-extended byte; otherwise those bits are cleared.
			if (((temp[0] & 0xFF) & 0x20) != 0) {
				temp[0] = (byte) ((temp[0] & 0xFF) | 0xC0);
			}
			else {
				temp[0] = (byte) ((temp[0] & 0xFF) & 0x3F);
			}
			temp[1] = buff[index + 4];
			temp[2] = buff[index + 5];
			temp[3] = buff[index + 6];
			temp[4] = buff[index + 7];

			long retVal;

			// For negative values the forty bits are inverted, one is added and the result is
			// negated, which is two's complement. Example: all bits set give 0 + 1, negated to -1,
			// which is -0.0001 m.
			if (temp[0] < 0) {
				retVal = -((long) (((temp[0] & 0xFF) ^ 0xFF) * Math.pow(2, 32) + ((temp[1] & 0xFF) ^ 0xFF) * Math.pow(2, 24) + ((temp[2] & 0xFF) ^ 0xFF) * Math.pow(2, 16) + ((temp[3] & 0xFF) ^ 0xFF) * Math.pow(2, 8) + ((temp[4] & 0xFF) ^ 0xFF)) + 1L);
			}
			else {
				retVal = (long) (temp[0] * Math.pow(2, 32) + (temp[1] & 0xFF) * Math.pow(2, 24) + (temp[2] & 0xFF) * Math.pow(2, 16) + (temp[3] & 0xFF) * Math.pow(2, 8) + (temp[4] & 0xFF));
			}
			return (double) retVal / 10000.0;
		}
	}

	/**
	 * Decodes STQ binary frames whose buffer starts at A0 A1. The byte after the two length bytes
	 * is the message ID, and only ID 0xDF is parsed, into an ECEF position converted to degrees.
	 */
	public static class StqBinaryParser {

		public enum StqBinaryType {
			STQ_Unknown(0),

			STQ_DC(1),
			STQ_DD(2),
			STQ_DE(3),
			STQ_DF(4),
			STQ_E0(5),
			STQ_E1(6),
			STQ_E2(7),
			STQ_E3(8),
			STQ_E4(9),
			STQ_E5(10),

			STQ_A8(11);

			private final int value;
			StqBinaryType(int value) {
				this.value = value;
			}
			public int getValue() {
				return value;
			}
		}

		/**
		 * Returns true only when a DF message was parsed. The other listed IDs return false, and
		 * A8 or unknown IDs leave through the default branch.
		 */
		public boolean Process(byte[] buffer, int size, StqBinaryType stqType, String showText) {
			StqBinaryType type = GetMessageType(buffer, size);

			boolean bRet = false;
			switch (type) {
				case STQ_DC:
					// Todo
					break;

				case STQ_DD:
					// Todo
					break;

				case STQ_DE:
					// Todo
					break;

				case STQ_DF:
					bRet = ParsingStqDF(buffer, size);
					break;

				case STQ_E0:
					// Todo
					break;

				case STQ_E1:
					// Todo
					break;

				case STQ_E2:
					// Todo
					break;

				case STQ_E3:
					// Todo
					break;

				case STQ_E4:
					// Todo
					break;

				case STQ_E5:
					// Todo
					break;

				default:
					return false;

			}
			return bRet;
		}

		private StqBinaryType GetMessageType(byte[] pt, int len)
		{
			StqBinaryType msgType = StqBinaryType.STQ_Unknown;

			switch(pt[4])
			{
				case (byte)0xDC:
					msgType =StqBinaryType.STQ_DC;
					break;

				case (byte)0xDD:
					msgType = StqBinaryType.STQ_DD;
					break;

				case (byte)0xDE:
					msgType = StqBinaryType.STQ_DE;
					break;

				case (byte)0xDF:
					msgType = StqBinaryType.STQ_DF;
					break;

				case (byte)0xE0:
					msgType = StqBinaryType.STQ_E0;
					break;

				case (byte)0xE1:
					msgType = StqBinaryType.STQ_E1;
					break;

				case (byte)0xE2:
					msgType = StqBinaryType.STQ_E2;
					break;

				case (byte)0xE3:
					msgType = StqBinaryType.STQ_E3;
					break;

				case (byte)0xE4:
					msgType = StqBinaryType.STQ_E4;
					break;

				case (byte)0xE5:
					msgType = StqBinaryType.STQ_E5;
					break;

				case (byte)0xA8:
					msgType = StqBinaryType.STQ_A8;
					break;

				default:
					msgType = StqBinaryType.STQ_Unknown;
					break;
			}
			return msgType;
		}


		/**
		 * Reads two bytes as an unsigned big-endian value; bytes 0x01 0x02 give 258.
		 */
		public static int byteArrayToInt(byte[] b, int begin) {
			return (b[begin] & 0xFF) << 8
					| (b[begin + 1] & 0xFF);
		}

		/**
		 * Reads three big-endian doubles (ByteBuffer's default order) at offsets 17, 25 and 33 of
		 * the frame and converts them as ECEF meters. The buffer must hold at least 41 bytes.
		 */
		private boolean ParsingStqDF(byte[] buf, int len)
		{
			//Header
			byte gps_week_low = buf[5];
			byte gps_week_high = buf[6];

			double coordinate_x = ByteBuffer.wrap(buf,17, 8).getDouble();
			double coordinate_y = ByteBuffer.wrap(buf,25, 8).getDouble();
			double coordinate_z = ByteBuffer.wrap(buf,33, 8).getDouble();

			SetStqLatLonAlt(coordinate_x, coordinate_y, coordinate_z);
			return true;
		}

		/**
		 * Converts ECEF to geodetic latitude and longitude in closed form with WGS-84 constants,
		 * without iteration, and stores both in degrees times 100. Within 0.01 m of the polar
		 * axis, latitude is set to +90 or -90 degrees by the sign of z and longitude stays 0.
		 * Degree is 180/pi.
		 */
		public void SetStqLatLonAlt(double ecef_x, double ecef_y, double ecef_z)
		{
			double Re = 6378137.0;				// WGS-84 semi-major axis
			double b = 6356752.314245179;		// WGS-84 semi-minor axis
			double e2 = 0.0066943799901413165;	// first eccentricity squared
			double ep2b = 42841.31151331357;	// second eccentricity squared * b
			double e2Re = 42697.67270717997;	// first eccentricity squared * Re
			double Degree = 57.2957795131;
			double lambda = 0.0;
			double stqLatitude;
			double stqLongitude;

			double xy = Math.pow(ecef_x*ecef_x + ecef_y*ecef_y, 0.5);
			if (xy <= 0.01f)
			{
				if (ecef_z >= 0.0) stqLatitude = Math.PI / 2.0;
				else stqLatitude = -Math.PI / 2.0;
			}
			else
			{
				double zr = Math.atan2(Re * ecef_z, b * xy);
				double sinZr = Math.sin(zr);
				double cosZr = Math.cos(zr);
				stqLatitude = Math.atan2(ecef_z + ep2b * sinZr * sinZr * sinZr, xy - e2Re * cosZr * cosZr * cosZr);
				lambda = Math.atan2(ecef_y, ecef_x);
				double delta = Math.pow(1 - e2 * Math.sin(stqLatitude) * Math.sin(stqLatitude), 0.5);
			}
			stqLatitude *= Degree;
			stqLongitude = lambda * Degree;

			latitude = stqLatitude * 100;
			longitude = stqLongitude * 100;

		}
	}

	/**
	 * Posts to the UI thread because the handler's failure branch calls it. It shows nothing while
	 * the activity is stopped or while another alert is on screen, and OK closes the activity.
	 */
	void showAlertRestartBT() {

		System.out.println("showAlertRestartBT");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(active && (alertDialog ==null || !alertDialog.isShowing()))
				{
					if(active)
					{
						alertDialog = new AlertDialog.Builder(thisContext)
								.setIcon(R.drawable.bulb)
								.setTitle(R.string.action_required)
								.setMessage(R.string.restart_device_base)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				}
			}
		});
	}

	/**
	 * Uses the same guard and OK behaviour as showAlertRestartBT, with the not-base message.
	 */
	void showAlertNotBase() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(active && (alertDialog == null || !alertDialog.isShowing()))
				{
					if(active)
					{
						alertDialog = new AlertDialog.Builder(thisContext)
								.setIcon(R.drawable.bulb)
								.setTitle(R.string.action_required)
								.setMessage(R.string.not_base)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				}
			}
		});
	}

	/**
	 * Runs the framing machine over one chunk on the parser thread, one chunk after another. Bytes
	 * of a frame in progress are appended to parsingBuffer. On ParsingDone the final byte is stored, a zero is written after
	 * it, and the frame (bi bytes long) goes to ParsingMessage before bi resets. Falling back to
	 * NoComing drops the partial frame, and because ps and bi are fields, a frame spanning two
	 * chunks is completed by the next call.
	 */
	void Parsing(byte[] Buf_in) {
		toParser.execute(new Runnable() {
			@Override
			public void run() {
				// Works on a copy of the chunk.
				byte[] buf = new byte[Buf_in.length];
				System.arraycopy( Buf_in, 0, buf, 0, Buf_in.length);
				for (int i = 0; i < buf.length; i++) {
					ps = usingParsingTable(ps, buf[i]);
					if (ps == ParsingState.ParsingDone) {
						parsingBuffer[bi++] = buf[i];
						parsingBuffer[bi] = 0;
						ParsingMessage(parsingBuffer, bi);
						bi = 0;
					} else if (ps == ParsingState.NoComing) {
						bi = 0;
					} else {
						// A byte that ended a frame early may start the next one, which then
						// begins at the start of the buffer.
						if (ps == NoComingM(buf[i])) bi = 0;
						parsingBuffer[bi++] = buf[i];
					}
				}
			}
		});
	}

	/**
	 * Current framing state; it persists across chunks and across calls to Parsing.
	 */
	private ParsingState ps = ParsingState.NoComing;

	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}
	@Override
	protected void onStop() {
		active = false;
		super.onStop();
	}

	/**
	 * One parser of each kind is kept for the activity's lifetime; RtcmParser also keeps the last
	 * ECEF object it built.
	 */
	private StqBinaryParser stqBinParser = new StqBinaryParser();
	private RtcmParser rtcmParser = new RtcmParser();
}
