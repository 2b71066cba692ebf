/*
 * Drives whole rover runs from the stored settings. These cover a GPS fix and Fixed RTK once the
 * base streams, corrections passed to the device, mock location and the NMEA log. They also cover
 * the alerts for a base receiver, refused mock location, a bad login and a caster that goes away.
 * The remaining tests cover satellite chart order, and stopping a rover or PPK screen after a
 * rotation and a device restart.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Closeable;
import java.util.Arrays;

/** The rover run, from the Rover tab to the stop, through the stand-ins. */
public class RoverRunTest extends RoverRig {

    @Test
    public void roverFollowsTheReceiverFromGpsToFixedRtk() throws Exception {
        // Turns on NMEA saving, so the run leaves one NMEA_ file in Logs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("savenmeadata_rover", true).commit();
        NtripClientMainActivity rover = startFromTab(R.id.btnStartNtripClient, NtripClientMainActivity.class);
        // Without base data, the receiver reports only a GPS fix.
        assertTrue(Host.pumpUntil(() -> text(rover, R.id.textFix).equals("GPS"), 10000));
        assertEquals(LAT, Double.parseDouble(text(rover, R.id.textInfo2)), 1e-6);
        assertEquals(LON, Double.parseDouble(text(rover, R.id.textInfo3)), 1e-6);
        assertEquals(ALT, rover.altitude, 1e-3);

        startBase();
        assertTrue(Host.pumpUntil(() -> text(rover, R.id.textFix).equals("Fixed RTK"), 20000));
        assertTrue(text(rover, R.id.textRtkAge).startsWith("Age: "));
        float[] baseline = new float[1];
        // The expected baseline uses the same Android distance call and is shown in km to three
        // decimals in US format. The 0.009° of latitude between the points is about 1 km.
        Location.distanceBetween(BASE_LAT, BASE_LON, LAT, LON, baseline);
        assertEquals(String.format(java.util.Locale.US, "Baseline: %.3f km", baseline[0] / 1000), text(rover, R.id.textBaselineLength));
        String count = text(rover, R.id.textviewDownloadProgress);
        // The download counter must keep changing while corrections flow.
        assertTrue(Host.pumpUntil(() -> !text(rover, R.id.textviewDownloadProgress).equals(count), 5000));

        // The rover must have sent its GGA position up to the caster.
        assertTrue(caster.roverText().contains("$GPGGA,"));
        byte[] corrections;
        synchronized (device.corrections) {
            // Copied under the buffer's monitor, since it may still grow while the run goes on.
            corrections = device.corrections.toByteArray();
        }
        assertTrue(corrections.length > 0);
        // The device must have received a prefix of the caster's bytes, in order and unchanged.
        assertArrayEquals(Arrays.copyOf(caster.roverBytes(), corrections.length), corrections);
        // The rover's position must also appear as the last GPS location.
        Location gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        assertEquals(LAT, gps.getLatitude(), 1e-6);
        assertEquals(LON, gps.getLongitude(), 1e-6);

        AlUtility.AlQryFileList logs = new AlUtility().new AlQryFileList();
        assertTrue(AlUtility.GetDirFileList(rover, AlUtility.SpecFolder.Logs, logs));
        assertEquals(1, logs.list.length);
        assertTrue(logs.list[0].startsWith("NMEA_"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(AlUtility.GetSpecFile(rover, AlUtility.SpecFolder.Logs, logs.list[0]).toPath()))
                .contains("$GPGGA,"));
    }

    @Test
    public void aBaseReceiverIsNoRover() {
        // A receiver reporting itself as a base gets the not_rover alert.
        device.receiver = DeviceStandIn.Receiver.BASE;
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        assertTrue(Host.pumpUntil(() -> alert() != null, 10000));
        assertEquals(rover.getString(R.string.not_rover), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void withoutMockLocationTheRoverAsksForIt() {
        Host.allowMockLocation(false);
        TabbedActivity tabs = Host.launch(TabbedActivity.class);
        Button start = tabs.findViewById(R.id.btnStartNtripClient);
        assertTrue(Host.pumpUntil(start::isEnabled, 5000));
        start.performClick();
        Host.pump(100);
        assertEquals(tabs.getString(R.string.need_mock), shadowOf(alert()).getTitle().toString());
        // With mock location refused, pressing start shows only the alert and no screen opens.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void aRefusedMockLocationShowsTheNeedMockAlert() {
        Host.allowMockLocation(false);
        // Launching the rover screen directly also leads to the need_mock alert.
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        assertTrue(Host.pumpUntil(() -> alert() != null, 10000));
        assertEquals(rover.getString(R.string.need_mock), shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void aWrongCasterPasswordShowsTheInvalidLoginAlert() {
        settings("wrong");
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        assertTrue(Host.pumpUntil(() -> alert() != null, 10000));
        assertEquals(rover.getString(R.string.invalid_login), shadowOf(alert()).getTitle().toString());
        // The caster's refusal text is shown in info1.
        assertEquals("Bad username or password", text(rover, R.id.textInfo1));
    }

    @Test
    public void aStoppedCasterShowsTheServerGoneAlert() throws Exception {
        NtripClientMainActivity rover = fixedRover();
        // Closing the caster after a Fixed RTK run must raise the server_gone alert.
        caster.close();
        assertTrue(Host.pumpUntil(() -> alert() != null, 10000));
        assertEquals(rover.getString(R.string.server_gone), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void satelliteChartsFollowTheOrderOfFirstAppearance() {
        NtripClientMainActivity rover = Host.launch(NtripClientMainActivity.class);
        BarChart chart4 = rover.findViewById(R.id.chart4);
        // The last chart filling signals that the receiver's satellite sentences have been drawn.
        assertTrue(Host.pumpUntil(() -> chart4.getBarData() != null, 10000));
        String[] names = {"BeiDou", "GLONASS", "Galileo", "NavIC"};
        int[] charts = {R.id.chart1, R.id.chart2, R.id.chart3, R.id.chart4};
        for (int i = 0; i < 4; i++) {
            BarChart chart = rover.findViewById(charts[i]);
            // Each chart's name follows the order in which that constellation first appeared.
            assertEquals(names[i], chart.getDescription().getText());
            assertEquals(2, chart.getBarData().getDataSets().get(0).getEntryCount());
        }
        // GPS: five satellites in view, one without SNR.
        BarChart gps = rover.findViewById(R.id.chart0);
        assertEquals(4, gps.getBarData().getDataSets().get(0).getEntryCount());
        assertEquals(45f, gps.getBarData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        // Satellite ids are kept as two-digit strings.
        assertEquals("06", rover.idAndSnrsBd.get(0).id);
        assertEquals("02", rover.idAndSnrsNavic.get(0).id);
    }

    @Test
    public void disconnectRebootsTheDeviceAndCloses() throws Exception {
        NtripClientMainActivity first = Host.launch(NtripClientMainActivity.class);
        assertTrue(Host.pumpUntil(() -> text(first, R.id.textFix).equals("GPS"), 10000));
        // A rotation and a device restart keep the screen and reconnect it, with no reboot.
        NtripClientMainActivity rover = Host.recreate(first);
        device.off();
        device.on = true;
        assertTrue(Host.pumpUntil(() -> text(rover, R.id.textFix).equals(rover.getString(R.string.device_disconnected)), 5000));
        assertTrue(Host.pumpUntil(() -> text(rover, R.id.textFix).equals("GPS"), 10000));
        Host.pump(3000);
        assertFalse(rover.isFinishing());
        // A restart must not produce the command recorded as "13/1". That command is expected only
        // after the user's disconnect.
        assertFalse(device.commandsSeen.contains("13/1"));
        // A point awaited without a fix does not hold up the stop.
        rover.findViewById(R.id.btnGetPoint).performClick();
        rover.findViewById(R.id.btnDisconnectFromServer).performClick();
        assertTrue(Host.pumpUntil(() -> device.commandsSeen.contains("13/1"), 5000));
        assertTrue(Host.pumpUntil(rover::isFinishing, 10000));
        Host.stop();
        // After Host.stop, the service must report itself as not running.
        assertFalse(NtripClientService.isRunning());
    }

    @Test
    public void ppkShowsTheCasterBytesAndStopsTheDevice() throws Exception {
        // The base starts first, so caster bytes reach the PPK screen.
        startBase();
        PpkMainActivity first = startFromTab(R.id.btnStartPpk, PpkMainActivity.class);
        assertTrue(Host.pumpUntil(() -> text(first, R.id.textviewDownloadProgress).endsWith("KB"), 15000));
        // A rotation and a device restart keep the screen and reconnect it, with no reboot.
        PpkMainActivity ppk = Host.recreate(first);
        assertEquals(ppk.getString(R.string.stop_rover), text(ppk, R.id.btnDisconnectFromServer));
        device.off();
        device.on = true;
        Host.pump(4000);
        // Waits for the device to relink and the button to read stop_rover again after the
        // restart.
        assertTrue(Host.pumpUntil(() -> device.linked() && ppk.getString(R.string.stop_rover).equals(text(ppk, R.id.btnDisconnectFromServer)), 10000));
        assertFalse(ppk.isFinishing());
        assertFalse(device.commandsSeen.contains("13/1"));
        // Back has the same effect as the disconnect button: the "13/1" command and then the
        // screen finishing.
        ppk.onBackPressed();
        assertTrue(Host.pumpUntil(() -> device.commandsSeen.contains("13/1"), 5000));
        assertTrue(Host.pumpUntil(ppk::isFinishing, 10000));
    }
}
