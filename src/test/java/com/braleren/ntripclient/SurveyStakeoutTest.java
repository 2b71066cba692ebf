/*
 * Covers surveying, staking out and the stakeout help dialogs on the rover screen. The survey test
 * saves points into a group file and checks a write failure alert, the file's columns, the pole
 * height and the vibration. It then shows the points on the map, forwards the file through a
 * chooser and deletes it. The stakeout test loads CSV point files and checks the alerts before a
 * position and for a bad latitude. It then follows the distance readout and sets and resets an
 * offset. Rows are rebuilt from the list adapters each time they are needed.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

public class SurveyStakeoutTest extends RoverRig {

    private static View row(NtripClientMainActivity rover, int list, int position) {
        ListAdapter adapter = ((ListView) rover.findViewById(list)).getAdapter();
        // Builds a new view from the adapter on each call, so rows must be fetched again after the
        // list changes.
        return adapter.getView(position, null, null);
    }

    private static long markersAt(MapView map, double lat) {
        // Counts markers within 1e-7° of the latitude. The two points share a longitude, so
        // latitude alone tells them apart.
        return map.getOverlays().stream().filter(o -> o instanceof Marker)
                .filter(o -> Math.abs(((Marker) o).getPosition().getLatitude() - lat) < 1e-7).count();
    }

    @Test
    public void surveyCollectsListsDrawsForwardsAndDeletesPoints() throws Exception {
        // A 2.0 pole length is subtracted from the receiver's altitude when a point is saved.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putFloat("pole_length", 2.0f).commit();
        NtripClientMainActivity rover = fixedRover();
        // A point that cannot be written (a folder stands in the file's place) is reported.
        File blocked = new File(Environment.getExternalStorageDirectory(), "PolarisGNSS/POI/Alpha+_Blocked.txt");
        // A folder at the file's path makes the point's write fail.
        assertTrue(blocked.mkdirs());
        ((EditText) rover.findViewById(R.id.editGroupName)).setText("Blocked");
        rover.findViewById(R.id.btnGetPoint).performClick();
        assertTrue(Host.pumpUntil(() -> alert() != null, 15000));
        assertEquals(rover.getString(R.string.point_not_saved), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        // Removes the empty folder so the next group's save can go ahead.
        assertTrue(blocked.delete());
        ((EditText) rover.findViewById(R.id.editGroupName)).setText("Field1");
        // The file name joins the device name Alpha and the group name.
        File file = new File(Environment.getExternalStorageDirectory(), "PolarisGNSS/POI/Alpha+_Field1.txt");

        rover.findViewById(R.id.btnGetPoint).performClick();
        assertTrue(Host.pumpUntil(file::exists, 15000));
        device.latitude = LAT + 0.00001;
        // The pump gives the moved position time to reach the screen before the second point.
        Host.pump(1000);
        rover.findViewById(R.id.btnGetPoint).performClick();
        assertTrue(Host.pumpUntil(() -> lines(file).size() == 2, 15000));
        // Columns are group, latitude, longitude and height.
        String[] first = lines(file).get(0).split(",");
        assertEquals("Field1", first[0]);
        assertEquals(LAT, Double.parseDouble(first[1]), 1e-9);
        assertEquals(LON, Double.parseDouble(first[2]), 1e-9);
        // 12.5 minus the 2.0 pole gives 10.5.
        assertEquals(ALT - 2.0, Double.parseDouble(first[3]), 1e-9);
        assertEquals(LAT + 0.00001, Double.parseDouble(lines(file).get(1).split(",")[1]), 1e-9);
        assertEquals(500, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());

        View fileRow = row(rover, R.id.lvGroup, 0);
        assertEquals("Field1", text(fileRow, R.id.textViewFilename));
        assertEquals("2 points", text(fileRow, R.id.textViewPoiNumber));
        fileRow.findViewById(R.id.linearlayoutPoiFiles).performClick();
        MapView map = rover.findViewById(R.id.map);
        assertEquals(1, markersAt(map, LAT));
        assertEquals(1, markersAt(map, LAT + 0.00001));

        // A long click shows the row's forward and delete buttons. The row is then fetched again
        // to see them.
        row(rover, R.id.lvGroup, 0).findViewById(R.id.linearlayoutPoiFiles).performLongClick();
        fileRow = row(rover, R.id.lvGroup, 0);
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.btnForward).getVisibility());
        fileRow.findViewById(R.id.btnForward).performClick();
        Intent chooser = shadowOf(rover).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a FileProvider content Uri under this authority.
        assertEquals("com.braleren.s100.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Alpha+_Field1.txt"));

        fileRow.findViewById(R.id.btnDelete).performClick();
        Host.pump(100);
        // Confirms the delete in the alert.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        assertFalse(file.exists());
        assertEquals(0, ((ListView) rover.findViewById(R.id.lvGroup)).getAdapter().getCount());
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            // Returns an empty list for a missing or unreadable file, so polling simply tries
            // again.
            return List.of();
        }
    }

    /**
     * This overload takes a View. Calls that pass an activity therefore name RoverRig.text.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void stakeoutGuidesToAPointAndSetsTheOffset() throws Exception {
        File polaris = new File(Environment.getExternalStorageDirectory(), "PolarisGNSS");
        polaris.mkdirs();
        double pointLat = LAT + 0.00002; // about 2.2 m north
        Files.write(new File(polaris, "points.csv").toPath(), String.format(Locale.US,
                "P1,%.8f,%.8f\nP2,%.8f,%.8f\nP3,%.8f,%.8f\n", LON, pointLat, LON + 0.0001, LAT, LON, LAT - 0.0001).getBytes());
        // A latitude of 95.0 is outside the ±90 range and must give the wrong_latitude alert.
        Files.write(new File(polaris, "bad.csv").toPath(), "Q1,121.5,95.0\n".getBytes());
        // A silent receiver means no position has arrived yet.
        device.receiver = DeviceStandIn.Receiver.SILENT;
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        ((SwitchCompat) rover.findViewById(R.id.switchSurveyStakeout)).setChecked(true);
        assertEquals(View.VISIBLE, rover.findViewById(R.id.linearLayoutStakeout).getVisibility());
        // Before the first position: draw all and set location say there is none.
        rover.findViewById(R.id.btnDrawAllStakeoutPoints).performClick();
        Host.pump(100);
        assertEquals(rover.getString(R.string.error_number_1002), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        View first = row(rover, R.id.lvPoints, 0);
        first.findViewById(R.id.linearlayoutPoints).performLongClick();
        first.findViewById(R.id.btnSetLocation).performClick();
        Host.pump(100);
        assertEquals(rover.getString(R.string.error_number_1002), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        // Positions resume, and the first GPS fix ends the no-position case.
        device.receiver = DeviceStandIn.Receiver.ROVER;
        assertTrue(Host.pumpUntil(() -> RoverRig.text(rover, R.id.textFix).equals("GPS"), 10000));

        row(rover, R.id.lvStakeoutFiles, 1).findViewById(R.id.linearlayoutPoiFiles).performClick(); // bad.csv
        rover.findViewById(R.id.btnDrawAllStakeoutPoints).performClick();
        Host.pump(100);
        assertEquals(rover.getString(R.string.wrong_latitude), shadowOf(alert()).getTitle().toString());
        alert().dismiss();

        row(rover, R.id.lvStakeoutFiles, 0).findViewById(R.id.linearlayoutPoiFiles).performClick(); // points.csv
        assertEquals("points.csv", RoverRig.text(rover, R.id.textStakeoutFile));
        assertEquals(3, ((ListView) rover.findViewById(R.id.lvPoints)).getAdapter().getCount());
        row(rover, R.id.lvPoints, 0).findViewById(R.id.linearlayoutPoints).performClick();
        TextView distance = rover.findViewById(R.id.textDistance);
        assertTrue(Host.pumpUntil(() -> distance.getText().toString().startsWith("Distance: 2.2"), 5000));
        // A distance of 2.2 m shows in black with the moving_0 image.
        assertEquals(Color.BLACK, distance.getCurrentTextColor());
        assertEquals(R.drawable.moving_0, shadowOf(rover.findViewById(R.id.imageMovingDirect).getBackground()).getCreatedFromResId());

        device.latitude = pointLat - 0.0000005; // 5 cm short of the point
        // At 5 cm from the point, the text turns red and the phone vibrates for 250 ms.
        assertTrue(Host.pumpUntil(() -> distance.getCurrentTextColor() == Color.RED, 5000));
        assertEquals(250, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());

        device.latitude = LAT;
        Host.pump(1000);
        View point = row(rover, R.id.lvPoints, 0);
        point.findViewById(R.id.linearlayoutPoints).performLongClick();
        // Setting the location 2.2 m south of the point stores that as the offset, so the distance
        // then reads 0.0.
        point.findViewById(R.id.btnSetLocation).performClick();
        assertEquals(2.2, rover.getDoubleOffsetDistance(), 0.05);
        assertTrue(Host.pumpUntil(() -> distance.getText().toString().startsWith("Distance: 0.0"), 5000));

        rover.findViewById(R.id.btnResetOffset).performClick();
        // Reset sets both the offset distance and the offset bearing to zero.
        assertEquals(0.0, rover.getDoubleOffsetDistance(), 0);
        assertEquals(0.0, rover.getDoubleOffsetBearing(), 0);
    }

    @Test
    public void stakeoutHelpDialogsShowTheirTexts() {
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        rover.findViewById(R.id.btnUploadCsv).performClick();
        Host.pump(100);
        // The upload help shows its title and description text.
        assertEquals(rover.getString(R.string.upload_csv), shadowOf(alert()).getTitle().toString());
        assertEquals(rover.getString(R.string.upload_csv_description), ((TextView) shadowOf(alert()).getView()).getText().toString());
        alert().dismiss();
        rover.findViewById(R.id.btnManualSetLocation).performClick();
        Host.pump(100);
        assertEquals(rover.getString(R.string.reset_offset1), shadowOf(alert()).getTitle().toString());
        TextView demo = alert().findViewById(R.id.demo);
        // The first link in the location help's demo text points to demo_link5.
        assertEquals(rover.getString(R.string.demo_link5),
                ((android.text.Spanned) demo.getText()).getSpans(0, 10, android.text.style.URLSpan.class)[0].getURL());
    }
}
