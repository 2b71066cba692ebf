/*
 * Feeds byte chunks straight into NtripServerMainActivity.Parsing, with no device link or caster,
 * and checks the base position it decodes into the activity's static latitude and longitude
 * fields. Each test builds a frame through DeviceStandIn.Rtcm, splits it or puts other bytes
 * before it, then reads the position back.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The base screen's framing of the receiver stream, chunk by chunk as Bluetooth delivers it. */
public class BaseFramingTest extends AppTest {
    private NtripServerMainActivity base;

    @Before
    public void screen() {
        // get() only constructs the activity without running its lifecycle, so Parsing runs with
        // no layout, link or services behind it.
        base = Robolectric.buildActivity(NtripServerMainActivity.class).get();
        // The position fields are static and outlive a test, so each test starts them from zero.
        NtripServerMainActivity.latitude = 0;
        NtripServerMainActivity.longitude = 0;
    }

    private void chunks(byte[]... chunks) throws InterruptedException {
        for (byte[] chunk : chunks) {
            base.Parsing(chunk);
            Thread.sleep(150);
        }
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static void assertPosition(double lat, double lon) {
        // The fields hold the position times 100: a latitude of 10.5 is read back from a stored
        // 1050.
        assertEquals(lat, NtripServerMainActivity.latitude / 100, 1e-6);
        assertEquals(lon, NtripServerMainActivity.longitude / 100, 1e-6);
    }

    @Test
    public void aFrameSplitAcrossTwoChunksIsDecoded() throws Exception {
        byte[] frame = DeviceStandIn.Rtcm.frame1005(10.5, 20.25, 5);
        // The first ten bytes alone are not a whole frame, so the parser must hold them until the
        // rest arrives in the second chunk.
        chunks(Arrays.copyOf(frame, 10), Arrays.copyOfRange(frame, 10, frame.length));
        assertPosition(10.5, 20.25);
    }

    @Test
    public void garbageAndACutSentenceBeforeAFrameAreSkipped() throws Exception {
        byte[] garbage = {0, 0x11, '$', '1', (byte) 0xD3, (byte) 0xFF, '$', 'G', 'P', 'G'};
        chunks(join(garbage, DeviceStandIn.Rtcm.frame1005(-45.125, 170.5, 5)));
        assertPosition(-45.125, 170.5);
    }

    @Test
    public void aFrameWithATooShortLengthIsDropped() throws Exception {
        byte[] shortFrame = {(byte) 0xD3, 0, 5, 0x3E, (byte) 0xD0, 1, 2, 3, 9, 9, 9};
        chunks(join(shortFrame, DeviceStandIn.Rtcm.stqDf(1.5, 2.5, 0)));
        assertPosition(1.5, 2.5);
        assertTrue(NtripServerMainActivity.latitude != 0);
    }
}
