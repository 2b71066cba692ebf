/*
 * Drives the Device Logs screen, BrowseLogActivity, against the log folder of DeviceStandIn:
 * listing logs with their time, type and size, downloading checked ones into external storage,
 * opening the file browser, erasing every log, and the failure paths. openLogs goes through the
 * Util tab as a user would, so each test starts with the tabs paused and stopped and the log
 * screen launched from their intent. Progress is watched through the list adapter's row count, the
 * visibility of status views, the latest toast and device.commandsSeen, the command strings the
 * device recorded.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;

public class DeviceLogsTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceStandIn device;

    /** Util tab, then its Device Logs button; the tabs stop as the log screen opens. */
    private BrowseLogActivity openLogs() throws Exception {
        // TemporaryFolder.newFolder fails on a name that already exists, so openLogs can run only
        // once per test.
        device = new DeviceStandIn("Alpha", "00:11:22:33:44:55", folder.newFolder("logs")).install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bluetooth_mac", device.address).commit();
        TabbedActivity tabs = Host.launch(TabbedActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_util);
        Host.pump(100);
        tabs.findViewById(R.id.btnDeviceLogs).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        // The tabs are paused and stopped before the log screen is created, the order the system
        // uses.
        Host.cover(tabs);
        return Host.launch(BrowseLogActivity.class, intent);
    }

    private static View row(BrowseLogActivity activity, int position) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvFiles)).getAdapter();
        // Each call builds a fresh row view from the adapter, with no recycled view and no parent.
        return adapter.getView(position, null, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int rows(BrowseLogActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvFiles)).getAdapter();
        // -1 tells "no adapter yet" apart from an empty list, so a wait for 0 rows cannot pass
        // before the list exists.
        return adapter == null ? -1 : adapter.getCount();
    }

    @Test
    public void listsDownloadsAndBrowsesTheDeviceLogs() throws Exception {
        // These sizes are shown as "2.050 KB" and "10.000 KB": the byte count divided by 1000,
        // with three decimals.
        byte[] base = new byte[2050];
        byte[] rover = new byte[10000];
        // Fixed seeds give the same contents on every run.
        new Random(1).nextBytes(base);
        new Random(2).nextBytes(rover);
        BrowseLogActivity activity = openLogs();
        activity.findViewById(R.id.btnDownloadSelected).performClick(); // before the list: nothing
        device.addLog('B', new Date(1797588000000L), base);   // 2026-12-18 10:00:00 UTC
        device.addLog('R', new Date(1797593400000L), rover);  // 2026-12-18 11:30:00 UTC
        // Both logs are added after the screen opened; the list must still show them.
        assertTrue(Host.pumpUntil(() -> rows(activity) == 2, 20000));

        View first = row(activity, 0);
        // Row names show the log's time in UTC as year/month/day hour:minute:second.
        assertEquals("2026/12/18 10:00:00 (UTC)", text(first, R.id.textName));
        assertEquals("Base Data", text(first, R.id.textType));
        assertEquals("2.050 KB", text(first, R.id.textSize));
        assertEquals("Rover Data", text(row(activity, 1), R.id.textType));
        assertEquals("10.000 KB", text(row(activity, 1), R.id.textSize));

        // Nothing checked: nothing happens.
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        Host.pump(500);
        // No "3/1" command reached the device, so an empty selection sends nothing.
        assertTrue(device.commandsSeen.stream().noneMatch(c -> c.equals("3/1")));

        ((CheckBox) first.findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) row(activity, 1).findViewById(R.id.checkBox)).setChecked(true);
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        File polaris = new File(Environment.getExternalStorageDirectory(), "PolarisGNSS");
        // Downloaded files are named by type and the log's UTC time, with the colons kept in the
        // name.
        File baseFile = new File(polaris, "Base-2026-12-18-10:00:00.bin");
        File roverFile = new File(polaris, "Rover-2026-12-18-11:30:00.bin");
        String done = activity.getString(R.string.download_success);
        // The success toast comes once the checked downloads are done; up to a minute is allowed.
        assertTrue(Host.pumpUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 60000));
        assertArrayEquals(base, Files.readAllBytes(baseFile.toPath()));
        assertArrayEquals(rover, Files.readAllBytes(roverFile.toPath()));
        // The screen scans again after downloading; waiting for the scan to end keeps the
        // file-browser step from racing it.
        Host.pumpUntil(() -> activity.findViewById(R.id.textScanning).getVisibility() == View.GONE && rows(activity) == 2, 20000);

        activity.findViewById(R.id.btnFileBrowser).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        ListAdapter files = Host.launch(ListFileActivity.class, browse).getListAdapter();
        assertEquals(2, files.getCount());
        // The base file is listed first, then the rover file.
        assertEquals(baseFile.getName(), files.getItem(0));
        assertEquals(roverFile.getName(), files.getItem(1));

        activity.onBackPressed();
        // Back makes the screen send the device 0x8004 with "/1", recorded as "32772/1", and then
        // finish.
        assertTrue(Host.pumpUntil(() -> device.commandsSeen.contains((0x8004) + "/1"), 5000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadsAreReportedAndTriedAgain() throws Exception {
        BrowseLogActivity activity = openLogs();
        byte[] content = new byte[100];
        // addLog returns the log's file in the device folder, kept so it can be deleted later.
        File log = device.addLog('R', new Date(1797593400000L), content);
        assertTrue(Host.pumpUntil(() -> rows(activity) == 1, 20000));
        ((CheckBox) row(activity, 0).findViewById(R.id.checkBox)).setChecked(true);
        String switchFailed = activity.getString(R.string.wifi_unsuccess);
        String failed = activity.getString(R.string.download_unsuccess);
        String done = activity.getString(R.string.download_success);

        // The device does not take the switch to Wi-Fi: reported, no dialog left, tried again.
        device.answers = false;
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        assertTrue(Host.pumpUntil(() -> switchFailed.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The failure must leave no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        device.answers = true;
        // The file cannot be written (a folder stands in its place): reported, then tried again.
        File target = new File(Environment.getExternalStorageDirectory(), "PolarisGNSS/Rover-2026-12-18-11:30:00.bin");
        // A folder at the target path makes opening the file for writing fail.
        assertTrue(target.mkdirs());
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        assertTrue(Host.pumpUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 40000));
        assertTrue(target.delete());
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        assertTrue(Host.pumpUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Once the folder is gone, the retry writes the whole content.
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        // The device has nothing to send: Back still leaves, and the link failing ends the download.
        assertTrue(Host.pumpUntil(() -> activity.findViewById(R.id.textScanning).getVisibility() == View.GONE && rows(activity) == 1, 20000));
        ((CheckBox) row(activity, 0).findViewById(R.id.checkBox)).setChecked(true);
        // With its file deleted, the listed log no longer exists on the device.
        assertTrue(log.delete());
        activity.findViewById(R.id.btnDownloadSelected).performClick();
        // The wait ends once the device has recorded "32770/2", that is 0x8002 followed by "/2",
        // three times.
        assertTrue(Host.pumpUntil(() -> device.commandsSeen.stream().filter(c -> c.equals(0x8002 + "/2")).count() == 3, 20000));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Breaking the link after Back must still end the download with the failure toast.
        device.off();
        assertTrue(Host.pumpUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void eraseAllEmptiesTheDevice() throws Exception {
        BrowseLogActivity activity = openLogs();
        device.addLog('R', new Date(), new byte[100]);
        assertTrue(Host.pumpUntil(() -> rows(activity) == 1, 20000));

        activity.findViewById(R.id.btnClearAll).performClick();
        String erased = activity.getString(R.string.erase_all_success);
        assertTrue(Host.pumpUntil(() -> erased.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Erasing removes every file from the device's log folder.
        assertEquals(0, device.logFolder.listFiles().length);
        // After the erase the list is rebuilt empty and the no-file text is shown.
        assertTrue(Host.pumpUntil(() -> activity.findViewById(R.id.textNoFile).getVisibility() == View.VISIBLE && rows(activity) == 0, 10000));
    }

    @Test
    public void aDeviceThatDoesNotAnswerLeavesAnEmptyList() throws Exception {
        BrowseLogActivity activity = openLogs();
        // With the device silent from the start, a log added to its folder never shows in the
        // list.
        device.answers = false;
        device.addLog('R', new Date(), new byte[100]);
        assertTrue(Host.pumpUntil(() -> activity.findViewById(R.id.textNoFile).getVisibility() == View.VISIBLE, 15000));
        assertEquals(0, rows(activity));
    }
}
