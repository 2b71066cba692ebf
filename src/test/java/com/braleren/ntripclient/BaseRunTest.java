/*
 * Runs the base path end to end: DeviceStandIn answers over Bluetooth as a base receiver and
 * CasterStandIn takes the uploaded stream, while the tests drive TabbedActivity and
 * NtripServerMainActivity through Host. The main test checks the shown position, the login state
 * and that the caster receives exactly the receiver's bytes, then breaks the device link and the
 * caster connection in turn and expects streaming to resume. The other tests cover STQ frames, a
 * wrong password, a caster that refuses or stays silent, and a device that is off.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

public class BaseRunTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceStandIn device;
    private CasterStandIn caster;

    @Before
    public void standIns() throws Exception {
        device = new DeviceStandIn("Alpha", "00:11:22:33:44:55", folder.newFolder("logs")).install();
        device.receiver = DeviceStandIn.Receiver.BASE;
        // A short epoch keeps the receiver sending often, so the byte counts awaited below arrive
        // well inside their timeouts.
        device.epochMillis = 300;
        caster = new CasterStandIn("BASE1", "secret", "rover", "pass");
        // The position fields are static, so a value from an earlier test cannot satisfy this
        // one's checks.
        NtripServerMainActivity.latitude = 0;
        NtripServerMainActivity.longitude = 0;
    }

    @After
    public void closeCaster() throws Exception {
        caster.close();
    }

    /** What the user typed in the Base settings. */
    private void settings(int port, String password) {
        // commit writes synchronously, so the values are in place before any screen is launched
        // and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ntripcasterip_server", "127.0.0.1").putString("ntripcasterport_server", String.valueOf(port))
                .putString("ntripstream_server", "BASE1").putString("ntrippassword_server", password)
                .putString("bluetooth_mac", device.address).commit();
    }

    private static String text(NtripServerMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void position(double lat, double lon) {
        device.latitude = lat;
        device.longitude = lon;
        device.altitude = 35.0;
    }

    @Test
    public void streamsTheReceiverToTheCasterAndShowsTheBasePosition() throws Exception {
        position(25.0330, 121.5654);
        settings(caster.port(), "secret");
        TabbedActivity tabs = Host.launch(TabbedActivity.class);
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_base);
        Host.pump(100);
        Button start = tabs.findViewById(R.id.btnStartNtripServer);
        // Start is enabled only once the device link is up, as a user waits for it before tapping.
        assertTrue(Host.pumpUntil(start::isEnabled, 5000));
        start.performClick();
        // The click only asks for the base screen; Robolectric records the intent, and the test
        // launches it itself after pausing and stopping the tabs.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        Host.cover(tabs);
        NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class, intent);

        assertTrue(Host.pumpUntil(() -> text(base, R.id.textBaseLatitude).startsWith("25.03"), 15000));
        assertEquals(25.0330, Double.parseDouble(text(base, R.id.textBaseLatitude)), 1e-6);
        assertEquals(121.5654, Double.parseDouble(text(base, R.id.textBaseLongitude)), 1e-6);
        assertEquals("Connected", text(base, R.id.textConnectOrNot));
        assertEquals("Correct", text(base, R.id.textLoginInfoCorrectOrNot));
        assertTrue(Host.pumpUntil(() -> caster.sourceBytes().length > 2000, 15000));
        assertTrue(text(base, R.id.textviewUploadProgress).endsWith("KB"));
        byte[] received = caster.sourceBytes();
        // The caster may lag the device, so only the prefix it has received so far is compared,
        // byte for byte, against the device's output.
        assertArrayEquals(Arrays.copyOf(device.streamedBytes(), received.length), received);

        // The device link, then the caster connection drops: the base links, logs in and streams again.
        device.off();
        // off() breaks the link; turning the device back on lets the base's reconnect find it.
        device.on = true;
        assertTrue(Host.pumpUntil(device::linked, 5000));
        // Counting from here means the wait below needs more than 1000 bytes sent after the
        // relink.
        int relinked = caster.sourceBytes().length;
        assertTrue(Host.pumpUntil(() -> caster.sourceBytes().length > relinked + 1000, 15000));
        caster.drop();
        int dropped = caster.sourceBytes().length;
        assertTrue(Host.pumpUntil(() -> caster.sourceBytes().length > dropped + 1000, 15000));

        // Stop while the read waits on a quiet receiver: the screen closes for good, with no new link.
        device.epochMillis = 60000;
        // The pause lets the base settle into a read that the 60-second epoch leaves waiting.
        Host.pump(1000);
        base.findViewById(R.id.btnBackStop).performClick();
        assertTrue(base.isFinishing());
        Host.stop();
        // The extra two seconds give any late reconnect time to happen, which the check below
        // would catch.
        Host.pump(2000);
        assertFalse(device.linked());
    }

    @Test
    public void decodesTheBasePositionFromStqFrames() {
        position(-33.4489, -70.6693);
        // With RTCM output off, the position can only come from decoding STQ frames.
        device.rtcmFrames = false;
        device.stqFrames = true;
        settings(caster.port(), "secret");
        NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class);
        assertTrue(Host.pumpUntil(() -> text(base, R.id.textBaseLatitude).startsWith("-33.44"), 15000));
        assertEquals(-33.4489, Double.parseDouble(text(base, R.id.textBaseLatitude)), 1e-6);
        assertEquals(-70.6693, Double.parseDouble(text(base, R.id.textBaseLongitude)), 1e-6);
    }

    @Test
    public void aWrongPasswordIsShown() {
        settings(caster.port(), "wrong");
        NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class);
        assertTrue(Host.pumpUntil(() -> text(base, R.id.textLoginInfoCorrectOrNot).equals(base.getString(R.string.bad_password)), 10000));
        assertEquals(base.getString(R.string.back), text(base, R.id.btnBackStop));
        // After the refused login nothing reaches the caster's source stream.
        assertEquals(0, caster.sourceBytes().length);
    }

    @Test
    public void aCasterThatRefusesLeavesTheScreenUnconnected() throws Exception {
        int port = caster.port();
        // Closing the caster but keeping its port makes the connection attempt fail on a port the
        // test knows.
        caster.close();
        settings(port, "secret");
        NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class);
        // More than 1500 bytes of device output show the base keeps reading the receiver even
        // though the caster refused.
        assertTrue(Host.pumpUntil(() -> device.linked() && device.streamedBytes().length > 1500, 10000));
        Host.pump(1000);
        assertEquals("", text(base, R.id.textConnectOrNot));
        assertEquals("", text(base, R.id.textviewUploadProgress));
    }

    @Test
    public void aCasterThatDoesNotAnswerLeavesTheScreenWorking() throws Exception {
        // The socket listens but never accepts or replies, so the connection opens while no login
        // answer ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings(silent.getLocalPort(), "secret");
            NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class);
            Host.pump(3000);
            // Back must still close the screen while the login waits for an answer.
            base.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(base.isFinishing());
        }
    }

    @Test
    public void anUnreachableDeviceEndsInTheRestartAlert() {
        device.on = false;
        settings(caster.port(), "secret");
        NtripServerMainActivity base = Host.launch(NtripServerMainActivity.class);
        assertTrue(Host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(base.getString(R.string.restart_device_base), shadowOf(alert).getMessage().toString());
        // base.failCounter reads 4 once the alert is up.
        assertEquals(4, base.failCounter);
    }
}
