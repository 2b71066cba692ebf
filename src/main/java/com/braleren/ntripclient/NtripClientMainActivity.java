/*
 * Runs the main screen of a client that starts and binds a background service, sends it numbered
 * Messenger requests, and turns its replies into status text, satellite signal bar charts and two
 * osmdroid maps. IncomingHandler is the hub: status messages update latitude, longitude,
 * currentPoint and fixString, and the survey and stakeout paths then read these fields. In survey
 * mode GetAPointTask polls fixString on a pool thread until the fix string has started with
 * "Fixed" for seven half-second checks, then appends a comma-separated point to a per-group text
 * file and refreshes the file list. In stakeout mode a CSV file of named points is listed, and
 * each new location redraws the chosen point against the live position, shifted by a distance and
 * bearing offset kept in shared preferences. Both list builders rebuild the files field, and
 * onResume runs the survey builder last because click() indexes it.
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
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.StorageUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Activity that also receives list-row callbacks: click, click3, click4, longClick4, setLocation4,
 * longClick, onDeleteFile and onForwardFile are not Activity methods, so they come from these
 * adapter interfaces, and each one reads the tapped view's id or tag.
 */
public class NtripClientMainActivity extends Activity implements
		CustomAdapter2.Callback,
        CustomAdapter3.Callback,
        CustomAdapter4.Callback,
        CustomAdapter5.Callback{
	/**
	 * Static, so it survives recreation of this activity; it turns true on the first
	 * download-progress message (code 4), and nothing here sets it back to false.
	 */
	static boolean bCasterConnected = false;
	/**
	 * Last "BtState" value delivered by message 205; it is only logged here.
	 */
	int mBTState;

    /**
     * Live position in degrees, null until the first status message whose info2 and info3 texts
     * parse as numbers; DrawAllPointsOfSelectedStakeoutFile checks latitude for null before it
     * uses both values.
     */
    Double latitude;
    Double longitude;
    /**
     * Taken from the "altitude" bundle entry; GetAPointTask subtracts the pole length from it, and
     * writes 0.0 while it is still null.
     */
    Double altitude;
    /**
     * Set to this in onCreate; the dialog builders inside posted Runnables use it because inside
     * them "this" would be the Runnable.
     */
    Context thisContext;
    /**
     * Both list builders rebuild this list: UpdateListOfGroupStakeout fills it with CSV names and
     * UpdateListOfSurveyFiles with group names, so it holds whichever ran last, and click() relies
     * on that order.
     */
    List<String> files;
    /**
     * Stakeout point list; before each reload its first visible row is stored in
     * scrollbarPosition, so the list does not jump back to the top.
     */
    ListView lvPoints;
    /**
     * The handler writes it on the UI thread and GetAPointTask polls it from a pool thread, so
     * volatile makes each poll see the latest text.
     */
    volatile String fixString = "";
    /**
     * One-time styling flags for the four constellation charts; each InitChartN sets its flag, so
     * the handler calls InitChartN only before the first UpdateChartN.
     */
    boolean bChart1Initialized;
    boolean bChart2Initialized;
    boolean bChart3Initialized;
    boolean bChart4Initialized;
	/**
	 * Survey (false) or stakeout (true) mode, persisted under "is_stakeout" and restored into the
	 * switch at startup.
	 */
	boolean bStakeout;

	/**
	 * Heading in degrees and speed, both as text, read by
	 * DrawSelectedPointAndCurrentLocationOnMap1; the heading goes through Float.valueOf, so it
	 * must stay numeric.
	 */
	String strHeading = "0";
	String strSpeed = "0";

	/**
	 * One bar of a signal chart: a satellite id as text and its SNR. The objects are shared with
	 * the source lists, so SortList's zero padding and the blanking of repeated ids in the
	 * UpdateChart methods change the stored entries too.
	 */
	public class IdAndSnr {
		String id;
		Integer snr;
		IdAndSnr(String id_in, Integer snr_in)
		{
			id = id_in;
			snr = snr_in;
		}
	}

	/**
	 * Vibrates for time milliseconds; it is called with 250 when the stakeout target is within 0.2
	 * m and with 500 after a point is saved.
	 */
	public void setVibrate(int time)
	{
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(time);
	}
	/**
	 * Codes kept in chartConstellations; they only choose which list and colours a chart uses, and
	 * GPS has no code because it always draws into chartGps.
	 */
	private final int CHART_CONSTELLATION_BD = 1;
	private final int CHART_CONSTELLATION_GLONASS = 2;
	private final int CHART_CONSTELLATION_GALILEO = 3;
	private final int CHART_CONSTELLATION_NAVIC = 4;
	/**
	 * Constellations in the order their first "draw" message arrived; position 0 feeds chart1, 1
	 * feeds chart2, 2 feeds chart3 and 3 feeds chart4. For example, if Galileo draws first and
	 * BeiDou second, Galileo stays in chart1 and BeiDou in chart2 for the life of the activity,
	 * since entries are only appended.
	 */
	ArrayList<Integer> chartConstellations = new ArrayList<Integer>();

	EditText editGroupName;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, restores saved texts, starts or binds the service, and wires every
		// button, both maps and the mode switch. The startup click comes after ListenerBtnService
		// is attached and after CheckIfServiceIsRunning has set the button label, because the
		// listener branches on that label.
		super.onCreate(savedInstanceState);
		//OSM Droid
		final String MAP_AUTHORITY = "com.braleren.alphaplus";

		// osmdroid needs its user agent and storage paths before setContentView inflates the first
		// MapView, so the configuration is prepared here at the very start.
		IConfigurationProvider osmConf = Configuration.getInstance();
		osmConf.setUserAgentValue(MAP_AUTHORITY);
		// use external storage for the osmdroid base path and tile cache
		osmConf.setOsmdroidBasePath(StorageUtils.getStorage());
		osmConf.setOsmdroidTileCache(StorageUtils.getStorage());
		Context ctx = getApplicationContext();
		//this will load all the values from shared prefs into the osm configuration
		Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

		// Must run before any findViewById, which returns null until a layout is set.
		setContentView(R.layout.main);
		setTitle(R.string.ntrip_client);
		editGroupName = findViewById(R.id.editGroupName);
		// Default shared preferences; besides the group name and mode they also hold the stakeout
		// offset and the pole length.
		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The saved group name, "Shape1" on first run, fills the field whose text names the file
		// that new survey points are appended to.
		String groupName = settings.getString("group_name", "Shape1");
		editGroupName.setText(groupName);
		btnService = findViewById(R.id.btnDisconnectFromServer);
		textFix = findViewById(R.id.textFix);
		textFix.setText("");
		textRtkAge = findViewById(R.id.textRtkAge);
		textRtkAge.setText("");
		textBaselineLength = findViewById(R.id.textBaselineLength);
		
		textInfo1 = findViewById(R.id.textInfo1);
		textInfo1.setText("");
		textInfo2 = findViewById(R.id.textInfo2);
		textInfo2.setText("");
		textInfo3 = findViewById(R.id.textInfo3);
		textInfo3.setText("");
		textInfo4 = findViewById(R.id.textInfo4);
		textInfo4.setText("");
		textInfo5 = findViewById(R.id.textInfo5);
		textInfo5.setText("");
		textInfo6 = findViewById(R.id.textInfo6);
		textInfo6.setText("");
		btnService.setOnClickListener(ListenerBtnService);

		// The button text restored here is overwritten just below by CheckIfServiceIsRunning,
		// either with "Connect" or, through doBindService, with the disconnect label.
		restoreMe(savedInstanceState);

		// Find out if the service is running, and set the button appropriately
		CheckIfServiceIsRunning();

		// Clicking at startup starts and binds the service; a service that was already running is
		// bound above, and the click, which would reboot and finish, is left out.
		if (!mIsBound) btnService.callOnClick();

		progressBarDownload = findViewById(R.id.probar_download);
		// setProgressTintList exists only from API 21, so older devices keep the default bar
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			progressBarDownload.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorGlBar)));
		} 

		textviewDownloadProgress = findViewById(R.id.textviewDownloadProgress);

		// The app folder is created only while external storage is mounted; mkdir makes just the
		// last path level, and its result is not checked.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisNtripClient/");

			if (!myDir.exists()) 
			{
				myDir.mkdir();
			}
		}
		thisContext = this;

		// Keeps the screen on from the start; onResume then keeps or clears the flag according to
		// the "keepscreenon" preference.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		chartGps = findViewById(R.id.chart0);
		chart1 = findViewById(R.id.chart1);
		chart2 = findViewById(R.id.chart2);
		chart3 = findViewById(R.id.chart3);
		chart4 = findViewById(R.id.chart4);
		bChart1Initialized = false;
		bChart2Initialized = false;
		bChart3Initialized = false;
		// Only the GPS chart is styled now; InitChart1 to InitChart4 style the others lazily when
		// their constellation's first draw message arrives.
		InitChartGps();

		btnGetPoint = findViewById(R.id.btnGetPoint);
		btnGetPoint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click starts its own poll in the background, so the button returns at once
				// while the task waits for a fixed solution.
				new GetAPointTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// Stored only for the next start; SavePointChunk and the logged line read the
				// field itself when the point is written, so an edit made while the task waits
				// changes the target file.
				settings.edit().putString("group_name", editGroupName.getText().toString()).apply();
			}
		});
		btnDrawAllStakeoutPoints = findViewById(R.id.btnDrawAllStakeoutPoints);
		btnDrawAllStakeoutPoints.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1 tells the handler that no single point is selected, so new locations stop
				// redrawing the selected-point view and the all-points view stays on map1.
				clickedPointIndex = -1;
				DrawAllPointsOfSelectedStakeoutFile();
			}
		});
		map = findViewById(R.id.map);
		map.setTileSource(TileSourceFactory.MAPNIK);
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(false);
		currentMarker = new Marker(map);
		currentMarker.setAnchor(0.5f, 1.0f);
		currentMarker.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
		currentMarker.setDraggable(false);
		mapController =  map.getController();
		// The handler applies zoom 21 again on each location while no countdown is running.
		mapController.setZoom(21.0);

		// Second map, used in stakeout mode; the drawing methods clear its overlays and rebuild
		// every marker on each call.
		map1 = findViewById(R.id.map1);
		map1.setTileSource(TileSourceFactory.MAPNIK);
		map1.setBuiltInZoomControls(true);
		map1.setMultiTouchControls(false);
		currentMarker1 = new Marker(map1);
		currentMarker1.setAnchor(0.5f, 1.0f);
		currentMarker1.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
		currentMarker1.setDraggable(false);
		mapController1 =  map1.getController();
		mapController1.setZoom(21.0);

		textStakeoutFile = findViewById(R.id.textStakeoutFile);
		textDistance = findViewById(R.id.textDistance);
		imageMovingDirect = findViewById(R.id.imageMovingDirect);

		linearLayoutSurvey = findViewById(R.id.linearLayoutSurvey);
		linearLayoutStakeout = findViewById(R.id.linearLayoutStakeout);
		bStakeout = settings.getBoolean("is_stakeout", false);
		switchSurveyStakeout = findViewById(R.id.switchSurveyStakeout);
		// The checked state is set before the listener is attached, so restoring it neither fires
		// the listener nor writes the preference back.
		switchSurveyStakeout.setChecked(bStakeout);
		switchSurveyStakeout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved with apply, so the mode survives restarts; the two layouts are swapped so
				// that only the survey controls or only the stakeout controls are visible.
				bStakeout = isChecked;
				settings.edit().putBoolean("is_stakeout", isChecked).apply();

				if (bStakeout) {
					linearLayoutSurvey.setVisibility(View.GONE);
					linearLayoutStakeout.setVisibility(View.VISIBLE);
				} else {
					linearLayoutSurvey.setVisibility(View.VISIBLE);
					linearLayoutStakeout.setVisibility(View.GONE);
				}
			}
		});

		textStatusMap1 = findViewById(R.id.textStatusMap1);
		textStatusMap = findViewById(R.id.textStatusMap);
		lvPoints = findViewById(R.id.lvPoints);
		btnUploadCsv = findViewById(R.id.btnUploadCsv);
		btnUploadCsv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows a help dialog; the message argument is passed, but the dialog takes its
				// content from the alert_upload_csv layout.
				showAlertUploadCsv(getResources().getString(R.string.upload_csv),
						getResources().getString(R.string.upload_csv_description));
			}
		});
		btnManualSetLocation = findViewById(R.id.btnManualSetLocation);
		btnManualSetLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens a help dialog; the offset itself is set per point through setLocation4.
				showAlertResetOffset(getResources().getString(R.string.reset_offset1));
			}
		});
		linearLayoutStakeoutDetails = findViewById(R.id.linearLayoutStakeoutDetails);
		btnResetOffset = findViewById(R.id.btnResetOffset);
		btnResetOffset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With both offset parts at zero destinationPoint returns the live position
				// unchanged; the redraw click then clears the selected point and shows all points
				// again.
				putDoubleOffsetBearing(0);
				putDoubleOffsetDistance(0);
				btnDrawAllStakeoutPoints.performClick();
			}
		});
	}

	/**
	 * Redraws map1 with every point of the chosen stakeout file plus the live position, the
	 * overview shown when no single point is selected. Points come from clickedFileName, so
	 * UpdateListOfGroupStakeout or click3 must have chosen a file first.
	 */
	void DrawAllPointsOfSelectedStakeoutFile() {
		try {
			List<Point> points = GetPointsFromStakeoutFile(clickedFileName);
			// Null means a latitude field fell outside -90 to 90, for instance when the latitude
			// and longitude columns are swapped; the alert's OK closes the activity.
			if (points == null) {
				showAlertWithOkToFinish(getResources().getString(R.string.wrong_latitude),
						getResources().getString(R.string.wrong_latitude_description));
				return;
			}
			// Without a location message yet there is no live point to append, so drawing is
			// skipped with an error alert.
			if (latitude == null) {
				ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong),
						getResources().getString(R.string.error_number_1002));
				return;
			}
			final List<Point> pointsOut = new ArrayList<Point>(points);
			// Holds keepMapNoLiveCounter above zero for about 5 seconds, during which the handler
			// stops recentring the survey map.
			new CountDownKeepMapNotLiveTask().execute(5);
			// The last point is the current location.
			pointsOut.add(new Point(latitude.toString(), longitude.toString(), "0"));
			// DrawPointsAndCurrentLocationOnMap1 reads names by the same index; the two stay
			// aligned because both this reader and UpdateListOfGroupStakeoutContent skip lines
			// with fewer than three fields.
			DrawPointsAndCurrentLocationOnMap1(pointsOut);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one logged marker per survey point on the survey map and zooms to their bounding box.
	 * Clearing the overlays also removes the live marker, which returns with the next location
	 * message once no countdown is running.
	 */
	void DrawPointsOnMap(List<Point> pointsIn) {
		Double sumLat = 0.0,
				sumLon = 0.0,
				maxLat = 0.0,
				maxLon = 0.0,
				minLat = 0.0,
				minLon = 0.0;
		GeoPoint point;
		List<Marker> markerList = new ArrayList<Marker>();

		map.getOverlays().clear();

		int index = 0;
		for (Point point1 : pointsIn) {
			point = new GeoPoint(point1.latitude, point1.longitude);
			Marker marker = new Marker(map);
			marker.setAnchor(0.5f, 1.0f);
			marker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());

			marker.setDraggable(false);
			marker.setPosition(point);

			markerList.add(marker);

			sumLat += point1.latitude;
			sumLon += point1.longitude;

			// The first point seeds all four extremes and later points only widen them, so the
			// starting 0.0 values never pull the box toward latitude 0.
			if (index == 0) {
				maxLat = point1.latitude;
				minLat = point1.latitude;
				maxLon = point1.longitude;
				minLon = point1.longitude;

			}
			else {
				if (point1.latitude > maxLat) maxLat = point1.latitude;
				if (point1.latitude < minLat) minLat = point1.latitude;
				if (point1.longitude > maxLon) maxLon = point1.longitude;
				if (point1.longitude < minLon) minLon = point1.longitude;
			}
			index++;
		}

		Double avgLat = sumLat/markerList.size();
		Double avgLon = sumLon/markerList.size();

		GeoPoint centerPoint = new GeoPoint(avgLat, avgLon);

		// 0.00001 degree pads each side; a degree of latitude is about 111 km, so this is roughly
		// 1.1 m north and south, and less east and west away from the equator.
		Double addition = 0.00001;
		Double newNorth = maxLat + addition;
		Double newEast = maxLon + addition;
		Double newSouth = minLat - addition;
		Double newWest = minLon - addition;

		map.getOverlays().addAll(markerList);

		BoundingBox boundingBox = new BoundingBox(newNorth, newEast, newSouth, newWest);
		// Animated zoom; for a single point the box is only as large as the padding.
		map.zoomToBoundingBox(boundingBox, true);
	}

	/**
	 * Draws every point from the stakeout file plus the live position moved by the stored offset,
	 * then fits map1 to all of them. The list must end with the live position, as
	 * DrawAllPointsOfSelectedStakeoutFile builds it, and the file markers take their titles from
	 * names at the same index.
	 */
	void DrawPointsAndCurrentLocationOnMap1(List<Point> pointsIn)
	{
		GeoPoint point;
		List<Marker> markerList = new ArrayList<Marker>();

		map1.getOverlays().clear();

		// Distance in metres and bearing in degrees from north, as osmdroid's destinationPoint
		// expects; both are 0.0 until setLocation4 stores an offset.
		Double offsetDistanceIn = getDoubleOffsetDistance();
		Double offsetBearingIn = getDoubleOffsetBearing();

		Double maxLat = 0.0,
				maxLon = 0.0,
				minLat = 0.0,
				minLon = 0.0;
		int index = 0;
		for (Point point1 : pointsIn) {
			if (index != pointsIn.size()-1) { // This is a point from a file.
				point = new GeoPoint(point1.latitude, point1.longitude);
				Marker marker = new Marker(map1);
				marker.setAnchor(0.5f, 1.0f);
				marker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
				marker.setDraggable(false);
				marker.setPosition(point);
				// names is the parallel list from UpdateListOfGroupStakeoutContent; the index here
				// only reaches file points, since the live point is always last.
				marker.setTitle(names.get(index));

				markerList.add(marker);
			}
			else {
				//This is the current location.
				point = new GeoPoint(point1.latitude, point1.longitude)
						.destinationPoint(offsetDistanceIn, offsetBearingIn);
				//Call destinationPoint to take offset into account.
				Marker marker = new Marker(map1);
				marker.setAnchor(0.5f, 1.0f);
				marker.setIcon(getResources().getDrawable(R.drawable.marker_current).mutate());
				marker.setDraggable(false);
				marker.setPosition(point);
				marker.setTitle("Current");

				markerList.add(marker);
			}

			// When the file had no usable points the live position is index 0, and the box is then
			// seeded from its raw position rather than the shifted one.
			if (index == 0) {
				maxLat = point1.latitude;
				minLat = point1.latitude;
				maxLon = point1.longitude;
				minLon = point1.longitude;
			}
			else if (index == pointsIn.size()-1){ //This is the current location.
				point = new GeoPoint(point1.latitude, point1.longitude)
						.destinationPoint(offsetDistanceIn, offsetBearingIn);
				double longitude = point.getLongitude();
				double latitude = point.getLatitude();
				if (latitude > maxLat) maxLat = latitude;
				if (latitude < minLat) minLat = latitude;
				if (longitude > maxLon) maxLon = longitude;
				if (longitude < minLon) minLon = longitude;
			}
			else {
				if (point1.latitude > maxLat) maxLat = point1.latitude;
				if (point1.latitude < minLat) minLat = point1.latitude;
				if (point1.longitude > maxLon) maxLon = point1.longitude;
				if (point1.longitude < minLon) minLon = point1.longitude;
			}
			index++;
		}

		// 0.00003 degree, about 3.3 m of latitude, of margin around the outermost markers.
		Double addition = 0.00003;
		Double newNorth = maxLat + addition;
		Double newEast = maxLon + addition;
		Double newSouth = minLat - addition;
		Double newWest = minLon - addition;

		map1.getOverlays().addAll(markerList);

		BoundingBox boundingBox = new BoundingBox(newNorth, newEast, newSouth, newWest);
		map1.zoomToBoundingBox(boundingBox, false);
		map1.zoomToBoundingBox(boundingBox, false);
		// With several targets there is no single distance or direction, so the label is cleared
		// and the neutral direction image is shown.
		textDistance.setText("");
		imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_no));
	}
	/**
	 * True while the last computed target distance is under 1.6 m; it only changes the wording of
	 * the distance label.
	 */
	boolean bInZoomInMode = false;
	/**
	 * Draws one chosen point and the live position on map1 and reports the distance and direction
	 * to it. pointsIn holds exactly two entries, target first and live position second, as the
	 * handler builds it on each location message; the live position is shifted by the stored
	 * offset before anything is measured.
	 */
	void DrawSelectedPointAndCurrentLocationOnMap1(List<Point> pointsIn) {
		GeoPoint point;
		GeoPoint pointTo = new GeoPoint(0,0);
		GeoPoint pointFrom = new GeoPoint(0,0);

		map1.getOverlays().clear();

		Double offsetDistanceIn = getDoubleOffsetDistance();
		Double offsetBearingIn = getDoubleOffsetBearing();

		Double maxLat = 0.0,
				maxLon = 0.0,
				minLat = 0.0,
				minLon = 0.0;
		int index = 0;
		for (Point point1 : pointsIn) {
			if (index != pointsIn.size()-1) { // This is a point from a file.
				point = new GeoPoint(point1.latitude, point1.longitude);
				pointTo = point;
			}
			else {
				//This is the current location.
				point = new GeoPoint(point1.latitude, point1.longitude)
						.destinationPoint(offsetDistanceIn, offsetBearingIn);
				//Call destinationPoint to take offset into account.
				pointFrom = point;
			}

			if (index == 0) {
				maxLat = point1.latitude;
				minLat = point1.latitude;
				maxLon = point1.longitude;
				minLon = point1.longitude;
			} else if (index == pointsIn.size() - 1) { //This is the current location.
				point = new GeoPoint(point1.latitude, point1.longitude)
						.destinationPoint(offsetDistanceIn, offsetBearingIn);
				double longitude = point.getLongitude();
				double latitude = point.getLatitude();
				if (latitude > maxLat) maxLat = latitude;
				if (latitude < minLat) minLat = latitude;
				if (longitude > maxLon) maxLon = longitude;
				if (longitude < minLon) minLon = longitude;
			} else {
				if (point1.latitude > maxLat) maxLat = point1.latitude;
				if (point1.latitude < minLat) minLat = point1.latitude;
				if (point1.longitude > maxLon) maxLon = point1.longitude;
				if (point1.longitude < minLon) minLon = point1.longitude;
			}
			index++;
		}

		// The same shifted live position as pointFrom, rebuilt from the second entry for
		// measuring.
		GeoPoint liveLocationOffsetExtended = new GeoPoint(pointsIn.get(1).latitude, pointsIn.get(1).longitude)
				.destinationPoint(offsetDistanceIn, offsetBearingIn);
		//Define new Location objects to compute distance and direction.
		Location locationTo = new Location("");
		// locationTo holds the shifted live position and locationFrom the target, so distanceTo
		// gives metres from the live position to the target and bearingTo the direction toward the
		// target, in degrees east of north from -180 to 180.
		locationTo.setLatitude(liveLocationOffsetExtended.getLatitude());
		locationTo.setLongitude(liveLocationOffsetExtended.getLongitude());
		Location locationFrom = new Location("");
		locationFrom.setLatitude(pointTo.getLatitude());
		locationFrom.setLongitude(pointTo.getLongitude());
		float distance = locationTo.distanceTo(locationFrom);
		float bearing = locationTo.bearingTo(locationFrom);
		float relativeBearing = 0.0f;
		// A speed reported as "0.0 ..." zeroes the heading, since a stationary receiver's heading
		// carries no direction.
		float heading = Float.valueOf(strHeading);
		if (strSpeed.startsWith("0.0 ")) {
			heading = 0.0f;
		}
		// Both angles are moved into 0 to 360 before subtracting, and the difference is wrapped
		// again. Example: heading -10 becomes 350, bearing 20 stays, 20 - 350 = -330, and adding
		// 360 gives a relative bearing of 30.
		if (heading < 0) heading += 360; //Shift from -180 to 180 range to 0 to 360.
		if (bearing < 0) bearing += 360;
		relativeBearing = bearing - heading;
		if (relativeBearing < 0) relativeBearing += 360;
		System.out.println("Bearing to stakeout = "+bearing);
		System.out.println("Distance = "+distance);
		// 0.0001 degree, about 11 m of latitude, of margin around the target and the live
		// position.
		Double addition = 0.0001;
		Double newNorth = maxLat + addition;
		Double newEast = maxLon + addition;
		Double newSouth = minLat - addition;
		Double newWest = minLon - addition;

		// Within 1.6 m the label gains a "(Zoomed In)" note; the box fit itself is the same either
		// way.
		if (distance < 1.6) {
			bInZoomInMode = true;
		}
		else {
			bInZoomInMode = false;
		}

		BoundingBox boundingBox = new BoundingBox(newNorth, newEast, newSouth, newWest);
		map1.zoomToBoundingBox(boundingBox, true);

		// Cross arms reach one twenty-fifth of the box width each way from the target; a box 50 m
		// wide gives arms of 2 m.
		double dz = 25.0;
		// The box's west-east width along its north edge (GeoPoint takes latitude first).
		GeoPoint tmpPtNW = new GeoPoint(newNorth, newWest);
		GeoPoint tmpPtNE = new GeoPoint(newNorth, newEast);
		double dWE = tmpPtNW.distanceToAsDouble(tmpPtNE);

		//Draw a cross
		Polygon polygonNS = new Polygon(map1);
		// Two-point polygons drawn as red lines through the target, one north-south and one
		// east-west, forming the cross.
		Polygon polygonWE = new Polygon(map1);
		ArrayList<GeoPoint> geoPointsNS = new ArrayList<>();
		ArrayList<GeoPoint> geoPointsWE = new ArrayList<>();
		geoPointsNS.add(pointTo.destinationPoint(dWE / dz, 0));
		geoPointsNS.add(pointTo.destinationPoint(dWE / dz, 180));
		polygonNS.setPoints(geoPointsNS);
		polygonNS.getOutlinePaint().setColor(getResources().getColor(R.color.red));
		map1.getOverlays().add(polygonNS);

		geoPointsWE.add(pointTo.destinationPoint(dWE / dz, 90));
		geoPointsWE.add(pointTo.destinationPoint(dWE / dz, 270));
		polygonWE.setPoints(geoPointsWE);
		polygonWE.getOutlinePaint().setColor(getResources().getColor(R.color.red));
		map1.getOverlays().add(polygonWE);

		//Draw the moving direction
		Polygon polygonLocationDirect = new Polygon(map1);
		// The direction wedge starts at the live position and fans out over fixed bearings around
		// north, not around the receiver heading.
		ArrayList<GeoPoint> locationDirect = new ArrayList<>();
		Polygon polygonStakeoutDirect = new Polygon(map1);
		ArrayList<GeoPoint> stakeoutDirect = new ArrayList<>();
		locationDirect.add(pointFrom);
		float direct;
		// Offsets -20 to 18 in steps of 2 give 20 rim points at bearings 340 through 358 and 0
		// through 18, each one fifteenth of the box width away.
		for (float offset = -20.0f; offset < 20.0f; offset += 2.0f) {
			if (offset < 0) {
				direct = offset + 360.0f;
			}
			else {
				direct = offset;
			}

			locationDirect.add(pointFrom.destinationPoint(dWE / 15.0, direct));
		}
		polygonLocationDirect.setPoints(locationDirect);
		polygonLocationDirect.getOutlinePaint().setColor(getResources().getColor(R.color.colorBlue));
		map1.getOverlays().add(polygonLocationDirect);

		// A plain two-point line from the live position to the target.
		stakeoutDirect.add(pointFrom);
		stakeoutDirect.add(pointTo);
		polygonStakeoutDirect.setPoints(stakeoutDirect);
		map1.getOverlays().add(polygonStakeoutDirect);

		// Three decimals of metres show millimetres; for example 0.1234 m prints as 0.123.
		if (bInZoomInMode) textDistance.setText("Distance: " + String.format("%.3f", distance) +" m (Zoomed In) ");
		else textDistance.setText("Distance: " + String.format("%.3f", distance) +" m");
		// Rounds the relative bearing to one of eight 45-degree steps: 30 gives round(0.67) = 1
		// and the 45-degree image, while 350 gives round(7.78) = 8, which case 8 maps back to the
		// straight-ahead image.
		int relativeBearingLevel = Math.round(relativeBearing/45);
		switch(relativeBearingLevel) {
			case 0:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_0));
				break;
			case 1:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_45));
				break;
			case 2:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_90));
				break;
			case 3:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_135));
				break;
			case 4:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_180));
				break;
			case 5:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_225));
				break;
			case 6:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_270));
				break;
			case 7:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_315));
				break;
			case 8:
				imageMovingDirect.setBackground(getResources().getDrawable(R.drawable.moving_0));
				break;
		}

		// Vibrates and turns the label red inside 0.2 m; this repeats on every location message
		// while the user stays that close.
		if (distance < 0.2) {
			setVibrate(250);
			textDistance.setTextColor(Color.RED);
		}
		else {
			textDistance.setTextColor(Color.BLACK);
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The overlays were cleared at the top, so the scale bar is added again on every redraw,
		// offset by 20 and 160 pixels.
		ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map1);
		myScaleBarOverlay.setCentred(false);
		myScaleBarOverlay.setAlignBottom(true);
		myScaleBarOverlay.setScaleBarOffset(20, 160);
		map1.getOverlays().add(myScaleBarOverlay);
		map1.setMultiTouchControls(false);

	}

	/**
	 * Lists the survey groups found in the POI folder, with each file's line count shown as its
	 * point count, in the lvGroup list. An intent extra "path" replaces the folder, and the names
	 * also replace files, which click() indexes.
	 */
	void UpdateListOfSurveyFiles() {
		//Get list of files
		File rootFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PolarisGNSS/POI/");
		String root = rootFile.getPath();
		if (getIntent().hasExtra("path"))
			root = getIntent().getStringExtra("path");

		List<String> foldersListt = new ArrayList<String>();

		File f = new File(root);

		File[] files = f.listFiles();

		if (files != null)
			for(File inFile : files) {
				// Hidden entries whose names start with a dot are skipped.
				if (!inFile.getName().startsWith(".")) {
					foldersListt.add(inFile.getName()); //Name of files and folders
				}
			}

		this.files = new ArrayList<String>();
		for (String fileName : foldersListt) {
			// Only names longer than 10 characters that start with the tested prefix are kept;
			// then the 7-character prefix and the 4-character extension are cut off, so that
			// prefix plus "Shape1" plus ".txt" lists as "Shape1".
			if (fileName.length()>10) {
				if (fileName.startsWith("Alpha")) {
					this.files.add(fileName.substring(7, fileName.length() - 4)); //Removing the prefix "Alpha+_" and the postfix ".txt"
				}
			}
		}
		// Reverse order puts "Shape2" before "Shape1"; the position in files is what click() later
		// uses as an index.
		Collections.sort(this.files, Collections.reverseOrder());

		List<String> logSizesInLines = new ArrayList<String>();
		 for (String file : this.files) {
			 try {
				 // FindLinesOfFile adds the same prefix and extension back, so each count matches
				 // its listed group.
				 logSizesInLines.add(FindLinesOfFile(file) + " points");
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }

		// bShowDeleteForward is passed through so the adapter knows the current long-click toggle
		// state.
		CustomAdapter5 adapter = new CustomAdapter5(
				this, this.files.toArray(new String[this.files.size()]),
				logSizesInLines.toArray(new String[this.files.size()]), this, bShowDeleteForward);

        ((ListView) findViewById(R.id.lvGroup)).setAdapter(adapter);
	}

	/**
	 * Shows a help dialog built from a layout, but only if no other guarded alert is showing;
	 * alertDialog is shared by all guarded alerts, so at most one of them is up at a time.
	 */
	void showAlertUploadCsv(final String title, final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (alertDialog ==  null || !alertDialog.isShowing()) {
					View view = LayoutInflater.from(thisContext).inflate(R.layout.alert_upload_csv, null);

					alertDialog = new AlertDialog.Builder(thisContext)
							.setIcon(R.drawable.bulb)
							.setTitle(title)
							.setView(view)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.show();
				}
			}
		});
	}
	void showAlertResetOffset(final String title) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (alertDialog ==  null || !alertDialog.isShowing()) {
					View view = LayoutInflater.from(thisContext).inflate(R.layout.alert_reset_offset, null);
					TextView textViewVedio = view.findViewById(R.id.demo);
					SpannableString spnewsAction = new SpannableString("Demo Video");
					// The link span covers characters 0 to 10, exactly the ten characters of "Demo
					// Video".
					spnewsAction.setSpan(new URLSpan(getResources().getString(R.string.demo_link5)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					textViewVedio.setText(spnewsAction);
					textViewVedio.setMovementMethod(LinkMovementMethod.getInstance());

					alertDialog = new AlertDialog.Builder(thisContext)
							.setIcon(R.drawable.bulb)
							.setTitle(title)
							.setView(view)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.show();
				}
			}
		});
	}

	/**
	 * Error alert for background callers: it stops the busy dialog both at once and on the UI
	 * thread and, unlike the guarded alerts, ignores alertDialog and the active flag, so it can
	 * appear on top of another dialog.
	 */
	void ShowAlertNoAskingBtState( final String title, final String message) {
		stopBusyDialog();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				stopBusyDialog();
				new AlertDialog.Builder(thisContext)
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
	 * Parsed point in degrees; the constructor takes latitude, longitude and altitude text in that
	 * order and throws NumberFormatException on text that is not a number.
	 */
	class Point {
		Double latitude;
		Double longitude;
		Double altitude;
		Point(String latitudeIn, String longitudeIn, String altitudeIn) {
			this.latitude = Double.valueOf(latitudeIn);
			this.longitude = Double.valueOf(longitudeIn);
			this.altitude = Double.valueOf(altitudeIn);
		}
	}

	/**
	 * Lists the .csv files of the stakeout folder with their line counts, selects the first one
	 * and loads its points. The intent extra "path" overrides the folder here as well, and files
	 * holds these names until UpdateListOfSurveyFiles runs again.
	 */
	void UpdateListOfGroupStakeout() {
		//Get list of files
		File rootFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PolarisGNSS/");
		// Get a list of files in the chosen root folder
		String root = rootFile.getPath();
		// The code below allows us to start wherever we want in the External Storage directory, or just sdcard
		if (getIntent().hasExtra("path"))
			root = getIntent().getStringExtra("path");

		List<String> foldersListt = new ArrayList<String>();

		File f = new File(root);

		File[] files = f.listFiles();

		if (files != null)
			for(File inFile : files) {
				if (!inFile.getName().startsWith(".")) {
					foldersListt.add(inFile.getName()); //Name of files and folders
				}
			}

		this.files = new ArrayList<String>();
		for (String fileName : foldersListt) {
			if (fileName.endsWith(".csv")) {
				this.files.add(fileName);
			}
		}
		// After the reverse sort the first entry, which is selected below, is the name that sorts
		// last alphabetically.
		Collections.sort(this.files, Collections.reverseOrder());

		List<String> logSizesInLines = new ArrayList<String>();
		for (String file : this.files) {
			try {
				logSizesInLines.add(FindLinesOfFileStakeout(file) + " points");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		CustomAdapter3 adapter = new CustomAdapter3(
				this, this.files.toArray(new String[this.files.size()]),
				logSizesInLines.toArray(new String[this.files.size()]), this, bShowDeleteForward);

        ((ListView) findViewById(R.id.lvStakeoutFiles)).setAdapter(adapter);
		// Every rebuild selects the first file again and loads its points.
		if (this.files.size() > 0) {
			clickedFileName = this.files.get(0);
			UpdateListOfGroupStakeoutContent();
		}

		// The details panel is hidden when the folder has no .csv files, since nothing could be
		// selected.
		if (this.files.size() == 0) linearLayoutStakeoutDetails.setVisibility(View.GONE);
		else linearLayoutStakeoutDetails.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads clickedFileName line by line into the parallel names, longitudes and latitudes lists
	 * and shows them in lvPoints with the current selection marked. The column order is name,
	 * longitude, latitude; any further columns are ignored.
	 */
	void UpdateListOfGroupStakeoutContent() {
		textStakeoutFile.setText(clickedFileName);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/");

			File file = new File(myDir, clickedFileName);
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				// The three lists are cleared together so one index means the same point in each;
				// the handler, setLocation4 and the map drawing all index them with
				// clickedPointIndex.
				names.clear();
				longitudes.clear();
				latitudes.clear();
				String line;

				while ((line = br.readLine()) != null) {
					String lineSplit[] = line.split(",");

					// Lines with fewer than three fields, such as blank lines, are skipped for all
					// three lists at once.
					if (lineSplit.length < 3) continue;
					names.add(lineSplit[0]);
					longitudes.add(lineSplit[1]);
					latitudes.add(lineSplit[2]);
				}
				System.out.println("");
			}
			catch (IOException e) {
				System.out.println(e.toString());
			}

			// The current selection and whether it came from a long click are passed so the
			// adapter can mark the chosen row.
			CustomAdapter4 adapter = new CustomAdapter4(
					this, names.toArray(new String[names.size()]),
					latitudes.toArray(new String[latitudes.size()]),
					longitudes.toArray(new String[longitudes.size()]),
					this, bShowDeleteForward, clickedPointIndex, wasLongClicked);
            lvPoints.setAdapter(adapter);
			// -1 means no point row has been clicked yet, so the list keeps its top position.
			if (scrollbarPosition >= 0) {
				lvPoints.setSelection(scrollbarPosition);
			}

		}
	}

	/**
	 * Counts the lines of a group's survey file, adding the prefix and extension back to
	 * groupName; it yields 0 when storage is not mounted or the file cannot be read, so a missing
	 * file lists as 0 points.
	 */
	Integer FindLinesOfFile(String groupName) throws IOException {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/POI/");

			File file = new File(myDir, "Alpha+_"+groupName+".txt");
			int number = 0;
			StringBuilder text = new StringBuilder();

			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
					number++;
				}
			}
			catch (IOException e) {
				System.out.println(e.toString());
				return 0;
			}
			return number;
		}
		else return 0;
	}

	/**
	 * Same line count for a stakeout file named as listed; every line counts, including the short
	 * lines that the point readers skip.
	 */
	Integer FindLinesOfFileStakeout(String filename) throws IOException {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/");

			File file = new File(myDir, filename);
			int number = 0;
			StringBuilder text = new StringBuilder();

			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
					number++;
				}
			}
			catch (IOException e) {
				System.out.println(e.toString());
				return 0;
			}
			return number;
		}
		else return 0;
	}

	/**
	 * Reads a survey file into points, taking fields 1, 2 and 3 as latitude, longitude and
	 * altitude, the group,latitude,longitude,altitude layout that GetAPointTask writes. A read
	 * error keeps the points read so far, and unmounted storage gives an empty list.
	 */
	List<Point> GetPointsFromFile(String filename) throws IOException {
		List<Point> points = new ArrayList<Point>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/POI/");

			File file = new File(myDir, "Alpha+_"+filename+".txt");
			StringBuilder text = new StringBuilder();

			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = br.readLine()) != null) {
					String[] lineSplit = line.split(",");
					points.add(new Point(lineSplit[1], lineSplit[2], lineSplit[3]));
					text.append(line);
					text.append('\n');
				}
			}
			catch (IOException e) {
				System.out.println(e.toString());
			}
			return points;
		}
		else return points;
	}

	/**
	 * Reads a stakeout CSV laid out as name, longitude, latitude and returns its points with
	 * latitude first. It returns null as soon as any latitude field lies outside -90 to 90,
	 * dropping the points read so far, and an empty list when storage is not mounted.
	 */
	List<Point> GetPointsFromStakeoutFile(String filename) throws IOException {
		List<Point> pointsIn = new ArrayList<Point>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/");
			File file = new File(myDir, filename);

			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;

				while ((line = br.readLine()) != null) {
					String[] lineSplit = line.split(",");

					if (lineSplit.length < 3) continue;

					if ((Double.valueOf(lineSplit[2]) > 90) || (Double.valueOf(lineSplit[2]) < -90)) {
						return null;
					}
					// Field 2 becomes latitude and field 1 longitude, matching the order
					// UpdateListOfGroupStakeoutContent reads; altitude is fixed at 0.
					pointsIn.add(new Point(lineSplit[2], lineSplit[1], "0"));
				}
			}
			catch (IOException e) {
				System.out.println(e.toString());
			}
			return pointsIn;
		}
		else return pointsIn;
	}

	/**
	 * active is true between onStart and onStop; the guarded alerts check it so that no dialog is
	 * built while the screen is not visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("===========STOP ");
		active = false;
	}

	/**
	 * Back does not finish at once: the reboot task sends its command, waits about three seconds
	 * and then calls finish.
	 */
	@Override
	public void onBackPressed() {
		System.out.println("========Finish");
		new RebootEsp32Task().execute();
	}
	
	/**
	 * Clears the screen flag only if the preference had set it, then unbinds before stopping the
	 * service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (KeepScreenOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		doUnbindService();
		stopService(new Intent(NtripClientMainActivity.this, NtripClientService.class));
		LogMessage("Service Stopped");
	}
	
	/**
	 * Prepends the app's version name to the default status text; if the package lookup fails the
	 * text is returned without it.
	 */
	private String SetDefaultStatusText() {
		String statusText = "Comments? feedback@contact.example";
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    statusText = "Version: " + pInfo.versionName + "\n" + statusText;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return statusText;
	}
	
	/**
	 * Rereads preferences, sends message code 10 to a bound service, reapplies the screen flag and
	 * the osmdroid settings, and rebuilds both file lists every time the screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SaveNMEAToFile = prefs.getBoolean("savenmeadata_rover", false);
		KeepScreenOn = prefs.getBoolean("keepscreenon", false);
		
		// outMessenger is only set once onServiceConnected has run; replyTo lets the service
		// answer into IncomingHandler.
		if (mIsBound && outMessenger != null) {
		    try {
		        Message msg = Message.obtain(null, 10, 0, 0);
		        msg.replyTo = inMessenger;
		        outMessenger.send(msg);
		    } catch (RemoteException e) {
		        // There is nothing special we need to do if the service has crashed.
		    }
		}
		
		if (KeepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Saves the osmdroid settings to preferences, then loads them back into its configuration.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration.getInstance().save(this, preferences);
		//this will load all the values from shared prefs into the osm configuration
		Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));

		// The survey list goes last, so files holds the survey names that click() indexes.
		UpdateListOfGroupStakeout();
		UpdateListOfSurveyFiles();

	}

	/**
	 * Keeps the status texts and the button label across recreation, under the keys restoreMe
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("jim","10");
		outState.putString("textfix", textFix.getText().toString());
		outState.putString("textinfo1", textInfo1.getText().toString());
		outState.putString("textinfo2", textInfo2.getText().toString());
		outState.putString("textinfo3", textInfo3.getText().toString());
		outState.putString("textinfo4", textInfo4.getText().toString());
		outState.putString("textinfo5", textInfo5.getText().toString());
		outState.putString("textinfo6", textInfo6.getText().toString());
		outState.putString("connectbuttontext", btnService.getText().toString());
	}

	private void restoreMe(Bundle state) {
		if (state != null) {
			textFix.setText(state.getString("textfix"));
			textInfo1.setText(state.getString("textinfo1"));
			textInfo2.setText(state.getString("textinfo2"));
			textInfo3.setText(state.getString("textinfo3"));
			textInfo4.setText(state.getString("textinfo4"));
			textInfo5.setText(state.getString("textinfo5"));
			textInfo6.setText(state.getString("textinfo6"));
			btnService.setText(state.getString("connectbuttontext"));
		}
	}

	/**
	 * Shows the survey points of the tapped group on the survey map. The tapped view's id is used
	 * as the position in files; if reading the id throws, position 0 is used.
	 */
	@Override
	public void click(View v) {
		int id = 0;
		try {
			id = v.getId();
		}catch (Exception e) {

		}
		// The tapped group also becomes the group for new points, since SavePointChunk writes to
		// the name in this field.
		editGroupName.setText(files.get(id));
		try {
			List<Point> points = GetPointsFromFile(files.get(id));
			final List<Point> pointsOut = new ArrayList<Point>(points);
			// Pauses live recentring of the survey map for about 5 seconds so the drawn points
			// stay in view.
			new CountDownKeepMapNotLiveTask().execute(5);
			DrawPointsOnMap(pointsOut);
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("===========Click");

	}

	/**
	 * Parallel lists for the loaded stakeout file, kept as text; one index picks a point's name,
	 * latitude and longitude.
	 */
	List<String> names = new ArrayList<String>();
	List<String> latitudes = new ArrayList<String>();
	List<String> longitudes = new ArrayList<String>();
	String clickedFileName;
    /**
     * Index of the selected stakeout point, or -1 for none; while it is 0 or more, each location
     * message redraws that point against the live position.
     */
    Integer clickedPointIndex = -1;
	/**
	 * First visible row of lvPoints at the last point click, restored after the list is rebuilt;
	 * -1 until a point is clicked.
	 */
	Integer scrollbarPosition = -1;
	Boolean wasLongClicked = false;
	/**
	 * The tapped row's tag is the .csv file name; selecting it reloads the point list.
	 */
	@Override
	public void click3(View v) {
		clickedFileName = (String) v.getTag();
		UpdateListOfGroupStakeoutContent();
	}

    /**
     * The tapped view's id is the point index and its tag tells whether it came from a long click;
     * the list is rebuilt to mark the row.
     */
    @Override
    public void click4(View v) {
		clickedPointIndex = v.getId();
		wasLongClicked = (Boolean) v.getTag();
		scrollbarPosition = lvPoints.getFirstVisiblePosition();
		UpdateListOfGroupStakeoutContent();
    }

	/**
	 * Same steps as click4: both store the index, the long-click tag and the scroll position
	 * before rebuilding.
	 */
	@Override
	public void longClick4(View v) {
		clickedPointIndex = v.getId();
		wasLongClicked = (Boolean) v.getTag();
		scrollbarPosition = lvPoints.getFirstVisiblePosition();
		UpdateListOfGroupStakeoutContent();
	}

	@Override
	public void setLocation4(View v) {
		// The offset is set so the live location, moved by this distance and bearing, lands on the
		// selected point; without a location update yet there is nothing to move.
		if (currentPoint == null) {
			ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong),
					getResources().getString(R.string.error_number_1002));
			return;
		}
		// Worked example: if the live position is 2 m due south of the selected point, the bearing
		// is 0 and the distance 2, and later drawing moves the live marker 2 m north onto the
		// point.
		GeoPoint locationOfSelectedPoint = new GeoPoint(Double.valueOf(latitudes.get(clickedPointIndex)), Double.valueOf(longitudes.get(clickedPointIndex)));
		Double bearing = currentPoint.bearingTo(locationOfSelectedPoint);
		Double distance = currentPoint.distanceToAsDouble(locationOfSelectedPoint);
		putDoubleOffsetBearing(bearing);
		putDoubleOffsetDistance(distance);
		System.out.println("-----------------------------");
		System.out.println("offset distance = "+distance+", offset bearing = "+bearing);
	}

	/**
	 * SharedPreferences has no double type, so the value is stored as its raw 64-bit pattern in a
	 * long, which reads back exactly; commit writes before returning.
	 */
	void putDoubleOffsetDistance(final double value) {
		settings.edit().putLong("offset_distance", Double.doubleToRawLongBits(value)).commit();
	}

	void putDoubleOffsetBearing(final double value) {
		settings.edit().putLong("offset_bearing", Double.doubleToRawLongBits(value)).commit();
	}

	/**
	 * A missing key reads as long 0, whose bit pattern is the double 0.0, so no stored offset
	 * means no shift.
	 */
	double getDoubleOffsetDistance() {
		return Double.longBitsToDouble(settings.getLong("offset_distance", 0));
	}

	double getDoubleOffsetBearing() {
		return Double.longBitsToDouble(settings.getLong("offset_bearing", 0));
	}

	/**
	 * Flipped by every long click on the survey list and handed to each adapter built afterward.
	 */
	boolean bShowDeleteForward = false;
	@Override
    public void longClick(View v) {
		System.out.println("===========Long click");
		// False becomes true and true becomes false.
		bShowDeleteForward = !bShowDeleteForward? true:false;
		UpdateListOfSurveyFiles();
	}

	/**
	 * The row's tag holds the file name; deletion waits for confirmation in showAlertDeletingFile.
	 */
	@Override
	public void onDeleteFile(View v) {
		String filenameToDelete = (String) v.getTag();
		showAlertDeletingFile("Delete File", "Is it okay to delete log file\n"+filenameToDelete+" ?", filenameToDelete);
	}
	/**
	 * Shares a survey file through a chooser, using a content URI from FileProvider, which throws
	 * if the authority or folder is not declared for the provider.
	 */
	@Override
	public void onForwardFile(View v) {
		String pathToAttach = (String) v.getTag();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/POI/");
			File fileWithinMyDir = new File(myDir, pathToAttach);
			// The tag must be the full file name, since the text below strips its first 7 and last
			// 4 characters.
			Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.braleren.s100.fileprovider", fileWithinMyDir);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Alpha+ point collection");
			// substring(7, len-4) strips the "Alpha+_" prefix and the ".txt" extension.
			intent.putExtra(Intent.EXTRA_TEXT, "The attachment contains Alpha+ collected points for project \""+pathToAttach.substring(7, pathToAttach.length() - 4)+"\" .");
			startActivity(Intent.createChooser(intent, "Share to"));
		}
	}

	/**
	 * Deletes a file from the POI folder, trying File.delete, then the canonical path, then
	 * Context.deleteFile with the bare name. It returns true only if the file existed and no
	 * longer exists; a missing file or unmounted storage returns false.
	 */
	public boolean DeleteFile(String filename) {
		boolean bStatus = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/POI/");
			File file = new File(myDir, filename);

			if (file.exists()) {
				file.delete();

				if (file.exists()) {
					try {
						file.getCanonicalFile().delete();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (file.exists()) {
						getApplicationContext().deleteFile(file.getName());
						if (!file.exists()) bStatus = true;
					} else bStatus = true;
				}
				else bStatus = true;
			}
		}

		return bStatus;
	}

	/**
	 * X labels in the current GPS list order, one per bar.
	 */
	public ArrayList<String> getXLabels() {
		ArrayList<String> axis = new ArrayList<>();
		for (IdAndSnr data: idAndSnrsGps) {
			axis.add(data.id);
		}
		return axis;
	}

	/**
	 * Formats an x index by returning the GPS entry at that position, so it only fits chartGps and
	 * needs an index inside the list.
	 */
	public class MyCustomXAxisValueFormatter implements XAxisValueFormatter
	{
		@Override
		public String getXValue(String original, int index, ViewPortHandler viewPortHandler)
		{
			return idAndSnrsGps.get(index).id;
		}
	}

	private BarChart chart1;
	private BarChart chart2;
	private BarChart chart3;
	private BarChart chart4;
	private BarChart chartGps;

	MyCustomXAxisValueFormatter myCustomXAxisValueFormatter;

	ArrayList<IdAndSnr> idAndSnrsGps = new ArrayList<>();
	ArrayList<IdAndSnr> idAndSnrsBd = new ArrayList<>();
	ArrayList<IdAndSnr> idAndSnrsGlo = new ArrayList<>();
	ArrayList<IdAndSnr> idAndSnrsGal = new ArrayList<>();
	ArrayList<IdAndSnr> idAndSnrsNavic = new ArrayList<>();
	/**
	 * Size of the write buffer for survey lines; when an append would reach it, the buffer is
	 * filled to exactly this size and written out.
	 */
	final int MAX_FILE_LENGTH = 1000;
	private byte[] DataNMEAToSave = new byte[MAX_FILE_LENGTH];
	private int DataNMEAToSaveIndex = 0;
	/**
	 * Styles the GPS chart once: an SNR axis from 0 to 52 on the left only, and no legend, drag or
	 * vertical scaling. The x axis runs from -6 to 110 with its labels off, because the bars sit
	 * at multiples of 6 and BarChartCustomRenderer is given the labels.
	 */
	void InitChartGps() {
		chartGps.setDragEnabled(false);
		chartGps.setDrawValueAboveBar(false);
		chartGps.setScaleYEnabled(false);
		chartGps.getLegend().setEnabled(false);

		chartGps.getAxisRight().setEnabled(false);
		chartGps.getAxisLeft().setTextSize(14f);
		chartGps.getAxisLeft().setAxisMaximum(52f);
		chartGps.getAxisLeft().setAxisMinimum(0f);
		chartGps.getAxisLeft().setDrawLimitLinesBehindData(false);
		XAxis xAxis = chartGps.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(14f);

		// With bars at 0, 6, 12 and so on and width 5, the range -6 to 110 shows 19 bars, x 0 to
		// 108, before later bars fall outside.
		xAxis.setAxisMinimum(-6f);
		xAxis.setAxisMaximum(110f);
		xAxis.setDrawLabels(false);
		xAxis.setLabelRotationAngle(45f);
		chartGps.getDescription().setText("GPS");
		chartGps.getDescription().setTextSize(20f);
	}

	/**
	 * Styles chart1 once and makes it visible; its title comes from chartConstellations.get(0), so
	 * the constellation must have been added first.
	 */
	void InitChart1() {
		chart1.setVisibility(View.VISIBLE);
		chart1.setDragEnabled(false);
		chart1.setDrawValueAboveBar(false);
		chart1.setScaleYEnabled(false);
		chart1.getLegend().setEnabled(false);

		chart1.getAxisRight().setEnabled(false);
		chart1.getAxisLeft().setTextSize(14f);
		chart1.getAxisLeft().setAxisMaximum(52f);
		chart1.getAxisLeft().setAxisMinimum(0f);
		chart1.getAxisLeft().setDrawLimitLinesBehindData(false);
		XAxis xAxis = chart1.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(12f);

		xAxis.setAxisMinimum(-6f);
		xAxis.setAxisMaximum(110f);
		xAxis.setDrawLabels(false);
		xAxis.setLabelRotationAngle(45f);

		switch(chartConstellations.get(0)) {
			case CHART_CONSTELLATION_BD:
				chart1.getDescription().setText("BeiDou");
				break;
			case CHART_CONSTELLATION_GLONASS:
				chart1.getDescription().setText("GLONASS");
				break;
			case CHART_CONSTELLATION_GALILEO:
				chart1.getDescription().setText("Galileo");
				break;
			case CHART_CONSTELLATION_NAVIC:
				chart1.getDescription().setText("NavIC");
				break;
		}

		chart1.getDescription().setTextSize(20f);

		bChart1Initialized = true;
	}

	/**
	 * Same setup for chart2, titled from the second constellation to draw; InitChart3 follows the
	 * same pattern for the third.
	 */
	void InitChart2() {
		chart2.setVisibility(View.VISIBLE);
		chart2.setDragEnabled(false);
		chart2.setDrawValueAboveBar(false);
		chart2.setScaleYEnabled(false);
		chart2.getLegend().setEnabled(false);

		chart2.getAxisRight().setEnabled(false);
		chart2.getAxisLeft().setTextSize(14f);
		chart2.getAxisLeft().setAxisMaximum(52f);
		chart2.getAxisLeft().setAxisMinimum(0f);
		chart2.getAxisLeft().setDrawLimitLinesBehindData(false);
		XAxis xAxis = chart2.getXAxis();

		xAxis.setDrawGridLines(false);

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(14f);

		xAxis.setAxisMinimum(-6f);
		xAxis.setAxisMaximum(110f);

		xAxis.setDrawLabels(false);
		xAxis.setLabelRotationAngle(45f);

		switch(chartConstellations.get(1)) {
			case CHART_CONSTELLATION_BD:
				chart2.getDescription().setText("BeiDou");
				break;
			case CHART_CONSTELLATION_GLONASS:
				chart2.getDescription().setText("GLONASS");
				break;
			case CHART_CONSTELLATION_GALILEO:
				chart2.getDescription().setText("Galileo");
				break;
			case CHART_CONSTELLATION_NAVIC:
				chart2.getDescription().setText("NavIC");
				break;
		}

		chart2.getDescription().setTextSize(20f);

		bChart2Initialized = true;
	}

	void InitChart3() {
		chart3.setVisibility(View.VISIBLE);
		chart3.setDragEnabled(false);
		chart3.setDrawValueAboveBar(false);
		chart3.setScaleYEnabled(false);
		chart3.getLegend().setEnabled(false);

		chart3.getAxisRight().setEnabled(false);
		chart3.getAxisLeft().setTextSize(14f);
		chart3.getAxisLeft().setAxisMaximum(52f);
		chart3.getAxisLeft().setAxisMinimum(0f);
		chart3.getAxisLeft().setDrawLimitLinesBehindData(false);
		XAxis xAxis = chart3.getXAxis();

		xAxis.setDrawGridLines(false);

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(14f);

		xAxis.setAxisMinimum(-6f);
		xAxis.setAxisMaximum(110f);

		xAxis.setDrawLabels(false);
		xAxis.setLabelRotationAngle(45f);

		switch(chartConstellations.get(2)) {
			case CHART_CONSTELLATION_BD:
				chart3.getDescription().setText("BeiDou");
				break;
			case CHART_CONSTELLATION_GLONASS:
				chart3.getDescription().setText("GLONASS");
				break;
			case CHART_CONSTELLATION_GALILEO:
				chart3.getDescription().setText("Galileo");
				break;
			case CHART_CONSTELLATION_NAVIC:
				chart3.getDescription().setText("NavIC");
				break;
			}
		chart3.getDescription().setTextSize(20f);

		bChart3Initialized = true;
	}

	/**
	 * Only NavIC can reach chart4, since only its handler branch checks slot 3.
	 */
	void InitChart4() {
		chart4.setVisibility(View.VISIBLE);
		chart4.setDragEnabled(false);
		chart4.setDrawValueAboveBar(false);
		chart4.setScaleYEnabled(false);
		chart4.getLegend().setEnabled(false);

		chart4.getAxisRight().setEnabled(false);
		chart4.getAxisLeft().setTextSize(14f);
		chart4.getAxisLeft().setAxisMaximum(52f);
		chart4.getAxisLeft().setAxisMinimum(0f);
		chart4.getAxisLeft().setDrawLimitLinesBehindData(false);
		XAxis xAxis = chart4.getXAxis();

		xAxis.setDrawGridLines(false);

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextSize(14f);

		xAxis.setAxisMinimum(-6f);
		xAxis.setAxisMaximum(110f);

		xAxis.setDrawLabels(false);
		xAxis.setLabelRotationAngle(45f);

		switch(chartConstellations.get(3)) {
			case CHART_CONSTELLATION_BD:
				chart4.getDescription().setText("BeiDou");
				break;
			case CHART_CONSTELLATION_GLONASS:
				chart4.getDescription().setText("GLONASS");
				break;
			case CHART_CONSTELLATION_GALILEO:
				chart4.getDescription().setText("Galileo");
				break;
			case CHART_CONSTELLATION_NAVIC:
				chart4.getDescription().setText("NavIC");
				break;
		}
		chart4.getDescription().setTextSize(20f);

		bChart4Initialized = true;
	}

	/**
	 * Rebuilds the GPS bars from idAndSnrsGps: sorts them by id, places bar i at x = 6i with the
	 * SNR as height, and gives a repeated id a blank label and the light colour. A new renderer
	 * receives the labels each time, and setData shows the new data.
	 */
	void UpdateChartGps() {
		chartGps.invalidate();
		ArrayList<BarEntry> barEntries = new ArrayList<>();
		int labelIndex = 0;
		final ArrayList<String> labels = new ArrayList<String>();
		idAndSnrsGps = SortList(idAndSnrsGps);
		int[] colorArray = new int[idAndSnrsGps.size()];
		int colorArrayIndex = 0;
		for (IdAndSnr idAndSnr_in : idAndSnrsGps) {
			barEntries.add(new BarEntry(labelIndex *6, idAndSnr_in.snr, null));
			// After sorting, entries with the same id are adjacent, so comparing with the previous
			// entry finds repeats. Example: ids 05, 05, 12 give labels 05, "", 12 and colours
			// dark, light, dark.
			if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGps.get(labelIndex-1).id)) {
				idAndSnr_in.id = "";
				System.out.println("previous bar = "+idAndSnrsGps.get(labelIndex-1).snr+", current bar = "+idAndSnrsGps.get(labelIndex).snr+"@@@@");
				colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGpsBarLight);
			}
			else {
				colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGpsBar);
			}
			labels.add(idAndSnr_in.id);
			labelIndex++;
			colorArrayIndex++;
		}
		BarDataSet barDataSet = new BarDataSet(barEntries, "GPS");
		barDataSet.setDrawIcons(false);
		barDataSet.setColors(colorArray);

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(barDataSet);
		BarData data = new BarData(dataSets);
		data.setValueTextSize(10f);
		data.setBarWidth(5);

		// labels was filled in the same loop as the bars, so label i belongs to bar i.
		chartGps.setRenderer(new BarChartCustomRenderer(chartGps, chartGps.getAnimator(),
				chartGps.getViewPortHandler(), labels, this));
		chartGps.setData(data);

	}

	/**
	 * Same bar build as UpdateChartGps for whichever constellation sits at position 0 of
	 * chartConstellations, with that constellation's dark and light colours. If the code matches
	 * no branch, the chart gets no bars.
	 */
	void UpdateChart1() {
		chart1.invalidate();
		ArrayList<BarEntry> barEntries = new ArrayList<>();
		int labelIndex = 0;
		final ArrayList<String> labels = new ArrayList<String>();
		int[] colorArray = null;
		int colorArrayIndex = 0;
		// Each branch sorts and replaces that constellation's shared list, so the stored entries
		// carry the padded and blanked ids afterward.
		if (chartConstellations.get(0) == CHART_CONSTELLATION_BD) {
			idAndSnrsBd = SortList(idAndSnrsBd);
			colorArray = new int[idAndSnrsBd.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsBd) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsBd.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(0) == CHART_CONSTELLATION_GLONASS) {
			idAndSnrsGlo = SortList(idAndSnrsGlo);
			colorArray = new int[idAndSnrsGlo.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGlo) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGlo.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(0) == CHART_CONSTELLATION_GALILEO) {
			idAndSnrsGal = SortList(idAndSnrsGal);
			colorArray = new int[idAndSnrsGal.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGal) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGal.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(0) == CHART_CONSTELLATION_NAVIC) {
			idAndSnrsNavic = SortList(idAndSnrsNavic);
			colorArray = new int[idAndSnrsNavic.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsNavic) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsNavic.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colornavicBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorNavicBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}

		BarChartCustomRenderer barChartCustomRenderer = new BarChartCustomRenderer(chart1, chart1.getAnimator(),
				chart1.getViewPortHandler(), labels, this);
		chart1.setRenderer(barChartCustomRenderer);

		BarDataSet barDataSet = new BarDataSet(barEntries, "");
		barDataSet.setDrawIcons(false);
		barDataSet.setColors(colorArray);

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(barDataSet);
		BarData data = new BarData(dataSets);
		data.setValueTextSize(10f);
		data.setBarWidth(5);

		chart1.setData(data);

	}

	/**
	 * Same as UpdateChart1 for the constellation at position 1, drawn into chart2.
	 */
	void UpdateChart2() {
		chart2.invalidate();
		ArrayList<BarEntry> barEntries = new ArrayList<>();
		int labelIndex = 0;
		final ArrayList<String> labels = new ArrayList<String>();
		int[] colorArray = null;
		int colorArrayIndex = 0;
		if (chartConstellations.get(1) == CHART_CONSTELLATION_BD) {
			idAndSnrsBd = SortList(idAndSnrsBd);
			colorArray = new int[idAndSnrsBd.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsBd) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsBd.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(1) == CHART_CONSTELLATION_GLONASS) {
			idAndSnrsGlo = SortList(idAndSnrsGlo);
			colorArray = new int[idAndSnrsGlo.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGlo) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGlo.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(1) == CHART_CONSTELLATION_GALILEO) {
			idAndSnrsGal = SortList(idAndSnrsGal);
			colorArray = new int[idAndSnrsGal.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGal) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGal.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(1) == CHART_CONSTELLATION_NAVIC) {
			idAndSnrsNavic = SortList(idAndSnrsNavic);
			colorArray = new int[idAndSnrsNavic.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsNavic) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsNavic.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colornavicBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorNavicBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}

		BarDataSet barDataSet = new BarDataSet(barEntries, "");
		barDataSet.setDrawIcons(false);
		barDataSet.setColors(colorArray);

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(barDataSet);
		BarData data = new BarData(dataSets);
		data.setValueTextSize(10f);
		data.setBarWidth(5);

		BarChartCustomRenderer barChartCustomRenderer = new BarChartCustomRenderer(chart2, chart2.getAnimator(),
				chart2.getViewPortHandler(), labels, this);
		chart2.setRenderer(barChartCustomRenderer);
		chart2.setData(data);
	}

	/**
	 * Same as UpdateChart1 for the constellation at position 2, drawn into chart3.
	 */
	void UpdateChart3() {
		chart3.invalidate();
		ArrayList<BarEntry> barEntries = new ArrayList<>();
		int labelIndex = 0;
		final ArrayList<String> labels = new ArrayList<String>();
		int[] colorArray = null;
		int colorArrayIndex = 0;
		if (chartConstellations.get(2) == CHART_CONSTELLATION_BD) {
			idAndSnrsBd = SortList(idAndSnrsBd);
			colorArray = new int[idAndSnrsBd.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsBd) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsBd.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(2) == CHART_CONSTELLATION_GLONASS) {
			idAndSnrsGlo = SortList(idAndSnrsGlo);
			colorArray = new int[idAndSnrsGlo.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGlo) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGlo.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(2) == CHART_CONSTELLATION_GALILEO) {
			idAndSnrsGal = SortList(idAndSnrsGal);
			colorArray = new int[idAndSnrsGal.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGal) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGal.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(2) == CHART_CONSTELLATION_NAVIC) {
			idAndSnrsNavic = SortList(idAndSnrsNavic);
			colorArray = new int[idAndSnrsNavic.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsNavic) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsNavic.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colornavicBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorNavicBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}

		BarDataSet barDataSet = new BarDataSet(barEntries, "");
		barDataSet.setDrawIcons(false);
		barDataSet.setColors(colorArray);

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(barDataSet);
		BarData data = new BarData(dataSets);
		data.setValueTextSize(10f);
		data.setBarWidth(5);

		BarChartCustomRenderer barChartCustomRenderer = new BarChartCustomRenderer(chart3, chart3.getAnimator(),
				chart3.getViewPortHandler(), labels, this);
		chart3.setRenderer(barChartCustomRenderer);
		chart3.setData(data);
	}

	/**
	 * Same as UpdateChart1 for the constellation at position 3, drawn into chart4; only NavIC's
	 * handler branch calls it.
	 */
	void UpdateChart4() {
		chart4.invalidate();
		ArrayList<BarEntry> barEntries = new ArrayList<>();
		int labelIndex = 0;
		final ArrayList<String> labels = new ArrayList<String>();
		int[] colorArray = null;
		int colorArrayIndex = 0;
		if (chartConstellations.get(3) == CHART_CONSTELLATION_BD) {
			idAndSnrsBd = SortList(idAndSnrsBd);
			colorArray = new int[idAndSnrsBd.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsBd) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsBd.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorBdBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(3) == CHART_CONSTELLATION_GLONASS) {
			idAndSnrsGlo = SortList(idAndSnrsGlo);
			colorArray = new int[idAndSnrsGlo.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGlo) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGlo.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGlBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(3) == CHART_CONSTELLATION_GALILEO) {
			idAndSnrsGal = SortList(idAndSnrsGal);
			colorArray = new int[idAndSnrsGal.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsGal) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsGal.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorGaBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}
		else if (chartConstellations.get(3) == CHART_CONSTELLATION_NAVIC) {
			idAndSnrsNavic = SortList(idAndSnrsNavic);
			colorArray = new int[idAndSnrsNavic.size()];
			for (IdAndSnr idAndSnr_in : idAndSnrsNavic) {
				barEntries.add(new BarEntry(labelIndex * 6, idAndSnr_in.snr, null));
				if (labelIndex > 0 && idAndSnr_in.id.equals(idAndSnrsNavic.get(labelIndex - 1).id)) {
					idAndSnr_in.id = "";
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colornavicBarLight);
				} else {
					colorArray[colorArrayIndex] = getResources().getColor(R.color.colorNavicBar);
				}
				labels.add(idAndSnr_in.id);
				labelIndex++;
				colorArrayIndex++;
			}
		}

		BarDataSet barDataSet = new BarDataSet(barEntries, "");
		barDataSet.setDrawIcons(false);
		barDataSet.setColors(colorArray);

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(barDataSet);
		BarData data = new BarData(dataSets);
		data.setValueTextSize(10f);
		data.setBarWidth(5);

		BarChartCustomRenderer barChartCustomRenderer = new BarChartCustomRenderer(chart4, chart4.getAnimator(),
				chart4.getViewPortHandler(), labels, this);
		chart4.setRenderer(barChartCustomRenderer);
		chart4.setData(data);
	}

	// Pads single-digit ids with a leading zero and sorts by id; for a repeated id the last entry with that id is taken.
	private ArrayList<IdAndSnr> SortList(ArrayList<IdAndSnr> idAndSnrs_in) {
		// The copy shares the entry objects, so the padding below changes the ids in idAndSnrs_in
		// too, and the later matching against idAndSnrs_in compares padded ids.
		ArrayList<IdAndSnr> idAndSnrs_out = new ArrayList<IdAndSnr>(idAndSnrs_in);
		ArrayList<String> ids = new ArrayList<String>();
		for (IdAndSnr idAndSnr_in : idAndSnrs_out) {
			// Zero padding makes text order agree with number order below 100: "7" becomes "07",
			// which sorts before "12", whereas "7" would sort after it. Empty ids are left alone,
			// and an id that is not a number throws.
			if (!idAndSnr_in.id.isEmpty() && Integer.valueOf(idAndSnr_in.id) < 10) {
				idAndSnr_in.id = "0"+idAndSnr_in.id;
			}
			ids.add(idAndSnr_in.id);
		}

		Collections.sort(ids);

		String lastString = "";
		idAndSnrs_out.clear();
		// Each id in sorted order adds one entry, so the output is as long as the input. In a run
		// of equal ids the first adds the first matching entry and each later one the last; ids 5
		// with SNR 30 and 5 with SNR 40 give 30 then 40, and three equal ids give first, last,
		// last.
		for (String id : ids) {
			for (IdAndSnr idAndSnr_in : idAndSnrs_in) {
				if (!id.equals(idAndSnr_in.id)) continue;

				if (lastString.equals(id)) {
					for (int i = idAndSnrs_in.size() - 1; i >= 0; i--) {
						if (id.equals(idAndSnrs_in.get(i).id)) {
							idAndSnrs_out.add(idAndSnrs_in.get(i));
							break;
						}
					}
				}
				else {
					idAndSnrs_out.add(idAndSnr_in);
				}
				break;
			}
			lastString = id;
		}

		return idAndSnrs_out;
	}

	/**
	 * Satellites arrive one per message; each call appends, and only a "clear" message empties the
	 * list.
	 */
	private void AddChartDataGps(Integer id, Integer snr) {

		IdAndSnr idAndSnr = new IdAndSnr(String.valueOf(id), snr);
		idAndSnrsGps.add(idAndSnr);
	}

	private void AddChartDataBd(Integer id, Integer snr) {

		IdAndSnr idAndSnr = new IdAndSnr(String.valueOf(id), snr);
		idAndSnrsBd.add(idAndSnr);
	}

	private void AddChartDataGlo(Integer id, Integer snr) {

		IdAndSnr idAndSnr = new IdAndSnr(String.valueOf(id), snr);
		idAndSnrsGlo.add(idAndSnr);
	}

	private void AddChartDataGal(Integer id, Integer snr) {

		IdAndSnr idAndSnr = new IdAndSnr(String.valueOf(id), snr);
		idAndSnrsGal.add(idAndSnr);
	}

	private void AddChartDataNavic(Integer id, Integer snr) {

		IdAndSnr idAndSnr = new IdAndSnr(String.valueOf(id), snr);
		idAndSnrsNavic.add(idAndSnr);
	}

	/**
	 * Called for messages 0 and 13; it unbinds, stops the service and resets the status texts and
	 * the button to "Connect".
	 */
	void informOfServiceThreadSuicide () {
		doUnbindService();
		stopService(new Intent(NtripClientMainActivity.this, NtripClientService.class));
		LogMessage("Service Stopped");
	}
	
	/** Called when Service Sends a Message to this Program */
	@SuppressWarnings("deprecation")
	class IncomingHandler extends Handler {
		/**
		 * 0 at start, so the first message 16 always shows the alert; afterward it holds the time,
		 * in seconds, when that alert was last shown.
		 */
		Long tsLastTime;
		Long tsNow = tsLastTime = 0L;
		/**
		 * Weak reference to the activity; the message branches only run while it is still
		 * reachable.
		 */
		private final WeakReference<NtripClientMainActivity> mTarget;

		IncomingHandler(NtripClientMainActivity target) {
			mTarget = new WeakReference<NtripClientMainActivity>(target);
		}
		
		/**
		 * Dispatches service messages by what: 3 carries satellite data or a status update, 4
		 * download progress, 16, 17 and 206 show alerts, 205 a state value, and 0 and 13 tear the
		 * connection down, 13 then reconnecting. The no-argument Handler constructor binds it to
		 * the thread that built inMessenger, the UI thread, so it can touch views directly.
		 */
		@Override
		public void handleMessage(Message msg)  {
			super.handleMessage(msg);
			final NtripClientMainActivity target = mTarget.get();
			if (target != null) {
				switch (msg.what) {
				case 3:
					Bundle myBundle = msg.getData();
					// A bundle without a "fix" entry is satellite data; one with it is a status
					// update, handled after this block.
					if (myBundle.getString("fix") == null) {
						// Satellite data: only the first constellation present in the bundle is handled.
						String clearIdSnrGps = myBundle.getString("clear_id_snr_gps");
						String drawBarChartGps = myBundle.getString("draw_bar_chart_gps");
						Integer idGps = myBundle.getInt("id_gps");
						Integer snrGps = myBundle.getInt("snr_gps");

						String clearIdSnrBd = myBundle.getString("clear_id_snr_bd");
						String drawBarChartBd = myBundle.getString("draw_bar_chart_bd");
						Integer idBd = myBundle.getInt("id_bd");
						Integer snrBd = myBundle.getInt("snr_bd");

						String clearIdSnrGlo = myBundle.getString("clear_id_snr_glo");
						String drawBarChartGlo = myBundle.getString("draw_bar_chart_glo");
						Integer idGlo = myBundle.getInt("id_glo");
						Integer snrGlo = myBundle.getInt("snr_glo");

						String clearIdSnrGali = myBundle.getString("clear_id_snr_gali");
						String drawBarChartGali = myBundle.getString("draw_bar_chart_gali");
						Integer idGali = myBundle.getInt("id_gali");
						Integer snrGali = myBundle.getInt("snr_gali");

						String clearIdSnrNavic = myBundle.getString("clear_id_snr_navic");
						String drawBarChartNavic = myBundle.getString("draw_bar_chart_navic");
						Integer idNavic = myBundle.getInt("id_navic");
						Integer snrNavic = myBundle.getInt("snr_navic");

						//=====GPS=======================
						if (clearIdSnrGps != null || drawBarChartGps != null || idGps != 0 || snrGps != 0) {
							// Bundle.getInt returns 0 for a missing key, so an id or SNR of 0
							// counts as absent. Clear wins over draw, and draw over adding a
							// satellite.
							if (clearIdSnrGps != null && clearIdSnrGps.equals("yes")) {
								idAndSnrsGps.clear();
							} else if (drawBarChartGps != null && drawBarChartGps.equals("yes")) {
								UpdateChartGps();
							} else if (idGps != 0) {
								AddChartDataGps(idGps, snrGps);
							}
							return;
						}

						//=====BeiDou=======================
						if (clearIdSnrBd != null || drawBarChartBd != null || idBd != 0 || snrBd != 0) {
							if (clearIdSnrBd != null && clearIdSnrBd.equals("yes")) {
								idAndSnrsBd.clear();
							} else if (drawBarChartBd != null && drawBarChartBd.equals("yes")) {
								// The first draw for a constellation fixes its chart slot; the
								// index looked up next cannot change afterward because entries are
								// only appended.
								if (!chartConstellations.contains(CHART_CONSTELLATION_BD)) {
									chartConstellations.add(CHART_CONSTELLATION_BD);
								}
								// BeiDou, GLONASS and Galileo are drawn only when their slot is 0
								// to 2.
								if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 0) {
									if (!bChart1Initialized) InitChart1();
									UpdateChart1();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 1) {
									if (!bChart2Initialized) InitChart2();
									UpdateChart2();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_BD) == 2) {
									if (!bChart3Initialized) InitChart3();
									UpdateChart3();
								}
							} else if (idBd != 0) {
								AddChartDataBd(idBd, snrBd);
							}
							return;
						}

						//=====Glonass=======================
						if (clearIdSnrGlo != null || drawBarChartGlo != null || idGlo != 0 || snrGlo != 0) {
							if (clearIdSnrGlo != null && clearIdSnrGlo.equals("yes")) {
								idAndSnrsGlo.clear();
							} else if (drawBarChartGlo != null && drawBarChartGlo.equals("yes")) {
								if (!chartConstellations.contains(CHART_CONSTELLATION_GLONASS)) {
									chartConstellations.add(CHART_CONSTELLATION_GLONASS);
								}
								if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 0) {
									if (!bChart1Initialized) InitChart1();
									UpdateChart1();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 1) {
									if (!bChart2Initialized) InitChart2();
									UpdateChart2();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_GLONASS) == 2) {
									if (!bChart3Initialized) InitChart3();
									UpdateChart3();
								}
							} else if (idGlo != 0) {
								AddChartDataGlo(idGlo, snrGlo);
							}
							return;
						}

						//=====Galileo=======================
						if (clearIdSnrGali != null || drawBarChartGali != null || idGali != 0 || snrGali != 0) {
							if (clearIdSnrGali != null && clearIdSnrGali.equals("yes")) {
								idAndSnrsGal.clear();
							} else if (drawBarChartGali != null && drawBarChartGali.equals("yes")) {
								if (!chartConstellations.contains(CHART_CONSTELLATION_GALILEO)) {
									chartConstellations.add(CHART_CONSTELLATION_GALILEO);
								}
								if (chartConstellations.indexOf(CHART_CONSTELLATION_GALILEO) == 0) {
									if (!bChart1Initialized) InitChart1();
									UpdateChart1();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALILEO) == 1) {
									if (!bChart2Initialized) InitChart2();
									UpdateChart2();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_GALILEO) == 2) {
									if (!bChart3Initialized) InitChart3();
									UpdateChart3();
								}
							} else if (idGali != 0) {
								AddChartDataGal(idGali, snrGali);
								System.out.println("Add Gali id: " + idGali+"&&&&&&&");
							}
							return;
						}

						//=====NavIC=======================
						if (clearIdSnrNavic != null || drawBarChartNavic != null || idNavic != 0 || snrNavic != 0) {
							if (clearIdSnrNavic != null && clearIdSnrNavic.equals("yes")) {
								idAndSnrsNavic.clear();
							} else if (drawBarChartNavic != null && drawBarChartNavic.equals("yes")) {
								if (!chartConstellations.contains(CHART_CONSTELLATION_NAVIC)) {
									chartConstellations.add(CHART_CONSTELLATION_NAVIC);
								}
								if (chartConstellations.indexOf(CHART_CONSTELLATION_NAVIC) == 0) {
									if (!bChart1Initialized) InitChart1();
									UpdateChart1();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_NAVIC) == 1) {
									if (!bChart2Initialized) InitChart2();
									UpdateChart2();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_NAVIC) == 2) {
									if (!bChart3Initialized) InitChart3();
									UpdateChart3();
								} else if (chartConstellations.indexOf(CHART_CONSTELLATION_NAVIC) == 3) {
									// NavIC is the one constellation that can also use chart4.
									if (!bChart4Initialized) InitChart4();
									UpdateChart4();
								}
							} else if (idNavic != 0) {
								AddChartDataNavic(idNavic, snrNavic);
								System.out.println("Add Navic id: " + idNavic+"&&&&&&&");
							}
						}
						return;
					}

					// info1 must be present in a status update, since contains is called on it; a
					// "Bad username" text shows an alert whose OK closes the screen.
					if (myBundle.getString("info1").contains("Bad username")) {
						showAlertWithOkToFinish(getResources().getString(R.string.invalid_login), getResources().getString(R.string.correct_login));
					}

					textFix.setText(myBundle.getString("fix"));
					textRtkAge.setText(myBundle.getString("rtk_age"));
					textBaselineLength.setText(myBundle.getString("baseline_length"));
					textInfo1.setText(myBundle.getString("info1"));
					textInfo2.setText(myBundle.getString("info2"));
					textInfo3.setText(myBundle.getString("info3"));
					textInfo4.setText(myBundle.getString("info4"));
					textInfo5.setText(myBundle.getString("info5"));
					textInfo6.setText(myBundle.getString("info6"));
					// Feeds GetAPointTask, which waits for this text to start with "Fixed".
					fixString = myBundle.getString("fix");
					textStatusMap1.setText("Status: "+fixString);
					textStatusMap.setText("Status: "+fixString);

					try {
						// info2 and info3 carry latitude and longitude as text; if any of the
						// three parses fails, the rest of this block, the map updates included, is
						// skipped for this message.
						latitude = Double.parseDouble(myBundle.getString("info2"));
						longitude = Double.parseDouble(myBundle.getString("info3"));
						altitude = Double.parseDouble(myBundle.getString("altitude"));
						currentPoint = new GeoPoint(latitude, longitude);

						// The live marker is removed on every update and only added back when no
						// countdown is running, so during a countdown the survey map shows no live
						// marker.
						if (map.getOverlays().contains(currentMarker)) map.getOverlays().remove(currentMarker);
						if (keepMapNoLiveCounter == 0) {
							currentMarker.setPosition(currentPoint);
							map.getOverlays().add(currentMarker);
							mapController.setCenter(currentPoint);
							mapController.setZoom(21.0);
						}
						// With a point selected, map1 is redrawn on every location message with
						// the target first and the live position second, the order
						// DrawSelectedPointAndCurrentLocationOnMap1 expects.
						if (clickedPointIndex >= 0) {
							List<Point> pointsIn = new ArrayList<Point>();
							pointsIn.add(new Point(latitudes.get(clickedPointIndex), longitudes.get(clickedPointIndex), "0"));
							pointsIn.add(new Point(latitude.toString(), longitude.toString(), "0"));
							DrawSelectedPointAndCurrentLocationOnMap1(pointsIn);
						}
					} catch (Exception ex) {

					}

					// Both chains run for every status update: the first covers fix strings
					// starting with "Invalid", "GPS" or "DGPS", and the second always calls
					// sendNotification again with 4, 5 or 0. For a string starting "GPS" the calls
					// are 1 and then 0.
					String fixStringTmp = myBundle.getString("fix");
					if (fixStringTmp.startsWith("Invalid")) {
						sendNotification(0);
					} else if (fixStringTmp.startsWith("GPS")) {
						sendNotification(1);
					} else if (fixStringTmp.startsWith("DGPS")) {
						sendNotification(2);
					}

					if (fixStringTmp.startsWith("Fixed RTK")) {
						sendNotification(4);
					} else if (fixStringTmp.startsWith("Float RTK")) {
						sendNotification(5);
					} else {
						sendNotification(0);
					}
					break;
				case 4:
					// arg1 holds the number of bytes downloaded from the caster.
					int bytesDownloaded = msg.arg1;
					// Integer division: 123456 bytes gives 1234 hundreds, and % 100 keeps 34, so
					// the bar wraps every 10000 bytes.
					progressBarDownloadProgress = (bytesDownloaded/100)%100;
					progressBarDownload.setProgress(progressBarDownloadProgress);
					textviewDownloadProgress.setText(Common.ReformNumer(String.valueOf(bytesDownloaded)));
					bCasterConnected = true;

					break;
					
				case 16:
					// The alert shows only if more than 15 seconds have passed since it was last
					// shown; messages in between only print the gap.
					tsNow = System.currentTimeMillis()/1000;
					long diff = tsNow - tsLastTime;
					System.out.println("time diff = "+ diff);
					if (tsNow - tsLastTime > 15) {
						showAlert(getResources().getString(R.string.action_required), getResources().getString(R.string.server_gone));
						tsLastTime = tsNow;
					}
					break;
				case 17:
					// The dialog's OK opens the system settings and then ends the process.
					showNoMockAlertAndExit();
					break;
				case 0:
					target.informOfServiceThreadSuicide();
					break;
				case 205:
					Bundle mBundleBtState = msg.getData();
					// The entry must be present, since the cast value is unboxed into an int.
					mBTState = (Integer) mBundleBtState.get("BtState");

					Log.d("", String.format("BT State = %d", mBTState));
					break;
				case 206:
					showAlertWithOkToFinish(getResources().getString(R.string.action_required), getResources().getString(R.string.not_rover));
					break;
				case 13:
					Log.d("jim", "will restart");
					// Message 13 disconnects, then clicks the service button, which then reads
					// "Connect", 500 ms later to reconnect.
					target.informOfServiceThreadSuicide();
					// new Handler() here uses the looper of the thread this message is handled on,
					// so the delayed click runs on the UI thread.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							btnService.callOnClick();
						}
					}, 500);

					break;
				}
			}
		}
	}
	
	/**
	 * Passed as replyTo in the requests so the service's replies reach IncomingHandler.
	 */
	final Messenger inMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Null before the connection is made and after an unexpected disconnect.
	 */
	private Messenger outMessenger = null;
	
	/** Flag indicating whether we are bound to the service */
	boolean mIsBound;
	/**
	 * Read from "savenmeadata_rover" in onResume; KeepScreenOn drives the screen flag in onResume
	 * and onDestroy.
	 */
	private Boolean SaveNMEAToFile = false;
	private Boolean KeepScreenOn = false;
	DecimalFormat df = new DecimalFormat();
	
	private SharedPreferences settings;
	AlertDialog alertDialog = null;
	
	private void LogMessage(String sMsg) {

	}

	/**
	 * If the service is already running it is bound without a fresh start; otherwise the button
	 * offers "Connect", so the startup click starts it.
	 */
	private void CheckIfServiceIsRunning() {
		//If the service is running when the activity starts, we want to automatically bind to it.
		if (NtripClientService.isRunning()) {
			doBindService();
		}
		else {
			btnService.setText("Connect");
		}
	}
	
	/**
	 * Branches on the literal label: "Connect" starts and binds the service, and any other label
	 * sends the reboot command and closes the screen. doBindService and doUnbindService set the
	 * labels that steer this choice.
	 */
	private View.OnClickListener ListenerBtnService = new View.OnClickListener() {
		public void onClick(View v) {
			if ("Connect".equals(btnService.getText().toString())) {
				LogMessage("Starting Service");
				startService(new Intent(NtripClientMainActivity.this, NtripClientService.class));
				doBindService();
			}
			else {
				System.out.println("========Finish");
				new RebootEsp32Task().execute();
			}
		}
	};

	/**
	 * Copies bytes into the fixed buffer, writing out full buffers as it goes; the remainder stays
	 * buffered until SavePointChunk is called. With 990 bytes buffered and 30 new, 1020 is not
	 * below 1000, so 10 bytes fill the buffer, it is written and reset, and the other 20 are
	 * copied.
	 */
	private void SavePointToFileAppend(byte[] NewData)
	{
		int NewDataLength = NewData.length;
		int NewDataToFileIndex = 0;
		int BytesToCopy;

		while(true) {
			// Strict less-than means an append that would exactly fill the buffer also triggers a
			// write, so the buffer is never left full.
			if(DataNMEAToSaveIndex+NewDataLength-NewDataToFileIndex < MAX_FILE_LENGTH)
			{
				System.arraycopy(NewData, NewDataToFileIndex, DataNMEAToSave, DataNMEAToSaveIndex, NewDataLength-NewDataToFileIndex);
				DataNMEAToSaveIndex = DataNMEAToSaveIndex + (NewDataLength-NewDataToFileIndex);
				break;
			}
			BytesToCopy = MAX_FILE_LENGTH-DataNMEAToSaveIndex;
			System.arraycopy(NewData, NewDataToFileIndex, DataNMEAToSave, DataNMEAToSaveIndex, BytesToCopy);
			DataNMEAToSaveIndex = DataNMEAToSaveIndex + BytesToCopy;
			NewDataToFileIndex=NewDataToFileIndex+BytesToCopy;
			SavePointChunk();
		}
		
	}
	/**
	 * Writes the buffered bytes to Alpha+_<group>.txt under PolarisGNSS/POI and resets the index
	 * even if writing failed, so a failed chunk is dropped rather than retried; the user is told.
	 */
	private void SavePointChunk()
	{
		// Nothing is written for an empty buffer.
		if (DataNMEAToSaveIndex > 0) {
			try {
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					File root = Environment.getExternalStorageDirectory();
					File myDir = new File(root.getAbsolutePath() + "/PolarisGNSS/POI/");
					myDir.mkdirs();

					// An empty group name becomes the text "null", as in the first field of the
					// logged line.
					String groupName = editGroupName.getText().toString().isEmpty() ? "null" : editGroupName.getText().toString();
					String fileName = "Alpha+_" + groupName + ".txt";
					File file = new File(myDir, fileName);

					// Opened in append mode, so each point is added to the end of the group's
					// file; try-with-resources closes it even when the write throws.
					try (FileOutputStream fOut = new FileOutputStream(file, true)) {
						fOut.write(DataNMEAToSave, 0, DataNMEAToSaveIndex);
						fOut.flush();
					}
				}
			}
			catch(Exception e1)
			{
				ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong),
						getResources().getString(R.string.point_not_saved));
			}
			DataNMEAToSaveIndex = 0;
		}
	}
	/**
	 * Rebuilds the menu through onCreateOptionsMenu on every preparation and removes the item with
	 * id 1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.removeItem(1);
		
		return true;
	}
	/**
	 * Asks for a note and sends it, trimmed, under "note" with message code 9; the toast appears
	 * whether or not the service is bound.
	 */
	private void AskUserAboutNote()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Sends the note to the service
		  	  Bundle myBundle = new Bundle();
			  myBundle.putString("note", input.getText().toString().trim());
			  
				if(outMessenger!=null)
				{
					try 
					{
						Message msg = Message.obtain(null, 9);
						msg.replyTo = inMessenger;
						msg.setData(myBundle);
						outMessenger.send(msg);
						
					} 
					catch (RemoteException e) 
					{
					}
				}
			   Toast.makeText(getApplicationContext(), "Note Sent to Service",Toast.LENGTH_SHORT).show();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.cancel();
		  }
		});
		
		alert.show();
	}

	/**
	 * Can be called from background threads because the dialog is created and shown on the UI
	 * thread; one dialog is reused until stopBusyDialog clears it.
	 */
	private void startBusyDialog() {
		try {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (progressBusy == null) progressBusy = CustomProgressDialog.createDialog(thisContext);
					if (progressBusy != null) {
						try {
							progressBusy.show();
						}
						catch (Exception e) {

						}
					}
				}
	        });
		}
		catch (Exception e) {
			System.out.println("startBusyDialog error");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends its command from a worker thread, waits three seconds with the busy dialog up, then
	 * finishes the screen in onPostExecute. It is started with execute(), so it runs on the shared
	 * serial executor after any countdown task queued before it.
	 */
	public class RebootEsp32Task extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... fixStringIn) {
			startBusyDialog();
			System.out.println("=========Start RebootEsp32Task");
			// Command 13, an action (id 0x01) with no payload, is sent to the device over the bound
			// service; the fixed 3-second sleep gives it time before the activity finishes.
			Esp32Command esp32Command = new Esp32Command(13, (byte) 0x01, 0, new byte[0]);
			Common.SendCommandToBt(esp32Command.parameters, outMessenger, inMessenger);

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			stopBusyDialog();
			finish();
		}
	}

	/**
	 * Dismissal runs on the UI thread, and clearing the field makes the next startBusyDialog
	 * create a new dialog.
	 */
	private void stopBusyDialog() {
		try {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (progressBusy != null) {
						progressBusy.dismiss();
						progressBusy = null;
					}
				}
	        });
		}
		catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * bindService connects asynchronously, so outMessenger is usually still null here and messages
	 * 3 and 7 go out now only when a connection already exists; otherwise onServiceConnected sends
	 * them. mIsBound is set without waiting for the connection.
	 */
	void doBindService() {
		bindService(new Intent(this, NtripClientService.class), mConnection, Context.BIND_AUTO_CREATE);
		btnService.setText(getResources().getString(R.string.disconnect_server));
		mIsBound = true;
		if (outMessenger != null) {
			try {
				Message msg = Message.obtain(null, 3, 0, 0);
				msg.replyTo = inMessenger;
				outMessenger.send(msg);

				Message msg1 = Message.obtain(null, 7, 0, 0);
				outMessenger.send(msg1);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has crashed.
			}
		}
	}
	
	/**
	 * Sends message 2 and unbinds only when bound, but resets the status texts and button label in
	 * every case, so the screen shows the disconnected state afterward.
	 */
	void doUnbindService() {
		if (mIsBound) {
		    if (outMessenger != null) {
		        try {
		            Message msg = Message.obtain(null, 2);
		            msg.replyTo = inMessenger;
		            outMessenger.send(msg);
		        } catch (RemoteException e) {
		            // There is nothing special we need to do if the service has crashed.
		        }
		    }
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}

		textFix.setText(getResources().getString(R.string.device_disconnected));
		textInfo1.setText("");
		textInfo2.setText("");
		textInfo3.setText("");
		textInfo4.setText("");
		textInfo5.setText("");
		textInfo6.setText("");

		btnService.setText("Connect");
		btnService.setVisibility(View.VISIBLE);

	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Registers with message 1 carrying replyTo, then sends codes 3 and 7, the same pair
	    // doBindService sends when already connected.
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
	        outMessenger = new Messenger(service);
	        try {
	            Message msg = Message.obtain(null, 1);
	            msg.replyTo = inMessenger;
	            outMessenger.send(msg);

				msg = Message.obtain(null, 3, 0, 0);
				outMessenger.send(msg);

				msg = Message.obtain(null, 7, 0, 0);
				outMessenger.send(msg);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even do anything with it; we can count on soon being disconnected (and then reconnected if it can be restarted) so there is no need to do anything here.
	        }
	    }

	    // outMessenger is cleared so later guarded sends are skipped; mIsBound stays true.
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	        outMessenger = null;
	    }
	};
	
	/**
	 * OK starts the system settings screen and then System.exit(0) ends the whole process.
	 */
	void showNoMockAlertAndExit()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.need_mock)
		.setMessage(R.string.no_mock_details)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
					System.exit(0);
				}
			})
			.show();
	}

	/**
	 * Static, so every instance shares it; set in onStart and cleared in onStop.
	 */
	static boolean active = false;
	/**
	 * Shows an OK-only alert when the screen is visible and no other guarded alert is open; an
	 * alert arriving while one is showing is dropped, not queued.
	 */
	void showAlert(final String title, final String message)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (active) {
					if (alertDialog == null || !alertDialog.isShowing()) {
						alertDialog = new AlertDialog.Builder(thisContext)
								.setIcon(R.drawable.bulb)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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
	 * Same guard as showAlert, but OK also finishes the activity.
	 */
	void showAlertWithOkToFinish(final String title, final String message)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (active) {
					if (alertDialog ==  null || !alertDialog.isShowing()) {
						alertDialog = new AlertDialog.Builder(thisContext)
								.setIcon(R.drawable.bulb)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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

	/**
	 * Asks before deleting; on OK the deletion runs on the UI thread and, if it succeeded, a toast
	 * is shown and the survey list rebuilt. A failed delete gives no message.
	 */
	void showAlertDeletingFile(final String title, final String message, final String filenameToDelete)
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (active) {
					if (alertDialog == null || !alertDialog.isShowing()) {
						alertDialog = new AlertDialog.Builder(thisContext)
								.setIcon(R.drawable.bulb)
								.setTitle(title)
								.setMessage(message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										boolean bDeleted = DeleteFile(filenameToDelete);
										if (bDeleted) {
											Toast.makeText(NtripClientMainActivity.this, "Log File Deleted", Toast.LENGTH_LONG).show();
											UpdateListOfSurveyFiles();
										}
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
	 * Receives 0, 1, 2, 4 or 5, chosen from the fix string, for each status update.
	 */
	public void sendNotification(int fixMode) {
	}

	Button btnGetPoint;
	Button btnService;
    Button btnDrawAllStakeoutPoints;
	TextView textFix;
	TextView textRtkAge;
	TextView textBaselineLength;

	TextView textInfo1;
	TextView textInfo2;
	TextView textInfo3;
	TextView textInfo4;
	TextView textInfo5;
    TextView textInfo6;

	ProgressBar progressBarDownload;
	/**
	 * 0 to 99, derived from the byte count in message 4.
	 */
	int progressBarDownloadProgress = 0;
	TextView textviewDownloadProgress;
	private CustomProgressDialog progressBusy = null;

	/**
	 * Collects one survey point: waits for a fixed solution, requires it to hold, then on the UI
	 * thread places a marker, writes the line and refreshes the survey list.
	 */
	public class GetAPointTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... fixStringIn) {
			startBusyDialog();
			System.out.println("=====Start GetAPointTask");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(NtripClientMainActivity.this, "Waiting for Fixed RTK", Toast.LENGTH_SHORT).show();
				}
			});

			// Polls every second until the service reports a fix string starting with "Fixed", on
			// its own thread so the reboot and countdown tasks still run; it ends with the screen.
			while(!fixString.startsWith("Fixed")) {
				// Leaving the screen ends the wait with false, so onPostExecute saves nothing.
				if (isFinishing()) return false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(NtripClientMainActivity.this, "Fixed RTK. Wait for a While", Toast.LENGTH_SHORT).show();
				}
			});

			int counter;
			// Seven checks half a second apart, about 3.5 s: counter reaches 7 only if fixString
			// still starts with "Fixed" at every check, and any drop leaves the loop early with a
			// smaller count.
			for (counter = 0; fixString.startsWith("Fixed") && counter < 7; counter++) {
					System.out.println(String.format("Counter = %d",counter));
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (counter == 7) {
				System.out.println("Collected A point");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NtripClientMainActivity.this, "Collected a Fixed RTK point", Toast.LENGTH_LONG).show();
					}
				});
				return true;
			}
			else {
				// Losing the fixed solution restarts the whole procedure in a new task, which
				// waits again; this task returns false and saves nothing.
				new GetAPointTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			stopBusyDialog();

			// The point uses latitude, longitude and altitude as they stand now, which the handler
			// may have changed since the solution was confirmed.
			if (success) {
				Marker marker = new Marker(map);
				marker.setAnchor(0.5f, 1.0f);
				marker.setIcon(getResources().getDrawable(R.drawable.marker_logged).mutate());
				marker.setDraggable(false);
				if (currentPoint != null) marker.setPosition(currentPoint);
				else {
					ShowAlertNoAskingBtState(getResources().getString(R.string.something_wrong),
							getResources().getString(R.string.error_number_1002));
				}
				map.getOverlays().add(marker);

				String latitudeStr = String.valueOf(latitude);
				String longitudeStr = String.valueOf(longitude);
				// The pole length from preferences, 0 if unset, is taken off the altitude: 105.3
				// with a 2.0 pole gives 103.3. The line is group,latitude,longitude,altitude, the
				// layout GetPointsFromFile reads.
				float poleLength = settings.getFloat("pole_length", 0);
				String altitudeStr = String.valueOf( altitude == null? 0.0: altitude - poleLength);
				String groupName = editGroupName.getText().toString();
				String logData = (groupName.isEmpty() ? "null" : groupName)+","+latitudeStr+","+longitudeStr+","+altitudeStr+"\n";
				SavePointToFileAppend(logData.getBytes());
				// Writes at once, so each point reaches the file as soon as it is taken instead of
				// waiting for 1000 bytes to build up.
				SavePointChunk();

				setVibrate(500);
				// Refreshes the point counts; it also resets files to the survey names.
				UpdateListOfSurveyFiles();
			}
		}
	}

	/**
	 * Counts keepMapNoLiveCounter down from its argument once per second on a worker thread; while
	 * it is above zero the handler leaves the survey map and its live marker alone.
	 */
	public class CountDownKeepMapNotLiveTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... keepMapNoLiveCounters) {
			// Starting another countdown sets the counter back to its argument; because these
			// tasks run through execute() on the serial executor, a second one only starts after
			// the first has finished.
			keepMapNoLiveCounter = keepMapNoLiveCounters[0];
			while (keepMapNoLiveCounter > 0) {
				System.out.println("Counter = "+ keepMapNoLiveCounter);
				keepMapNoLiveCounter--;
				try {
					Thread.sleep(1000);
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

    /**
     * Latest live position from the handler, null until the first parsed status update; read by
     * setLocation4 and GetAPointTask.
     */
    GeoPoint currentPoint;

    MapView map;
	IMapController mapController;
	Marker currentMarker;
    MapView map1;
    IMapController mapController1;
    Marker currentMarker1;
    TextView textStakeoutFile;
	TextView textStatusMap1;
	TextView textStatusMap;

	ImageView imageMovingDirect;

	TextView textDistance;
    Button btnUploadCsv;
	Button btnManualSetLocation;
    LinearLayout linearLayoutSurvey;
    LinearLayout linearLayoutStakeout;
    LinearLayout linearLayoutStakeoutDetails;
    SwitchCompat switchSurveyStakeout;
    Button btnResetOffset;
    /**
     * Seconds left before the handler recentres the survey map again; 0 means the map follows the
     * live position.
     */
    int keepMapNoLiveCounter = 0;

	TextView textLog;
	ToggleButton tbLog;
}
