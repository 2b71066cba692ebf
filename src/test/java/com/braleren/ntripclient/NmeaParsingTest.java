/*
 * Runs the rover service and registers a reply messenger with it. Single NMEA sentences are then
 * handed straight to the service, and the test checks the Bundles it sends back. The main looper
 * is idled after registration and after each sentence, so that queued replies arrive before the
 * assertions run.
 */
package com.braleren.ntripclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The rover service's reading of the receiver's GGA and GSV sentences, as its screens get them. */
public class NmeaParsingTest extends AppTest {
    private ServiceController<NtripClientService> controller;
    /**
     * Holds copies of the data from code 3 replies. Each feed clears it.
     */
    private final List<Bundle> received = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        controller = Robolectric.buildService(NtripClientService.class).create();
        Messenger service = new Messenger(controller.get().onBind(null));
        // The code 1 message carries the reply messenger the service answers to.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Bundle is copied because a Message is recycled once it has been handled.
                if (msg.what == 3) received.add(new Bundle(msg.getData()));
            }
        });
        service.send(register);
        // Lets the service process the registration before any sentence is fed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    private List<Bundle> feed(String body) {
        received.clear();
        // Builds the full sentence from the body. trim drops any trailing line ending.
        controller.get().sentence(DeviceStandIn.Nmea.sentence(body).trim());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list itself, so a caller that needs it after the next feed must copy
        // it.
        return received;
    }

    @Test
    public void ggaWithoutFixIsInvalidWithoutPosition() {
        // Fix quality 0 yields "Invalid" with empty position and age fields. info1 still names the
        // caster.
        Bundle fix = feed("GPGGA,101500.00,,,,,0,00,99.9,,M,,M,,").get(0);
        assertEquals("Invalid", fix.getString("fix"));
        assertEquals("", fix.getString("info2"));
        assertEquals("", fix.getString("rtk_age"));
        assertTrue(fix.getString("info1").startsWith("Caster: "));
    }

    @Test
    public void ggaFloatAndFixedGiveTheirNamesPositionAndAge() {
        // Worked example: 3326.93400,S gives -(33 + 26.934/60) = -33.4489, and 07040.15800,W gives
        // -(70 + 40.158/60) = -70.6693. Quality 5 is Float RTK, and the age field 2.0 is shown in
        // seconds.
        Bundle fix = feed("GPGGA,101500.00,3326.93400,S,07040.15800,W,5,12,0.8,520.300,M,0.0,M,2.0,0000").get(0);
        assertEquals("Float RTK", fix.getString("fix"));
        assertEquals(-33.4489, Double.parseDouble(fix.getString("info2")), 1e-9);
        assertEquals(-70.6693, Double.parseDouble(fix.getString("info3")), 1e-9);
        assertEquals("520.300", fix.getString("altitude"));
        assertEquals("Age: 2.0 s", fix.getString("rtk_age"));

        // Quality 4 maps to Fixed RTK and 2 maps to DGPS.
        assertEquals("Fixed RTK", feed("GPGGA,101501.00,2501.98000,N,12133.92400,E,4,12,0.8,12.5,M,0.0,M,1.0,0000").get(0).getString("fix"));
        assertEquals("DGPS", feed("GPGGA,101501.00,2501.98000,N,12133.92400,E,2,12,0.8,12.5,M,0.0,M,,").get(0).getString("fix"));
    }

    @Test
    public void gsvClearsAddsSatellitesWithSnrAndDrawsAtTheLastSentence() {
        // This is sentence 1 of 2. The replies are a clear flag, then satellites 6, 21 and 22,
        // since 14 is skipped for lacking an SNR. That makes four Bundles and no draw flag. The
        // list is copied because the next feed clears it.
        List<Bundle> first = new ArrayList<>(feed("GBGSV,2,1,05,06,45,120,40,14,45,120,,21,45,120,33,22,45,120,30"));
        assertEquals("yes", first.get(0).getString("clear_id_snr_bd"));
        assertEquals(6, first.get(1).getInt("id_bd"));
        assertEquals(40, first.get(1).getInt("snr_bd"));
        assertEquals(21, first.get(2).getInt("id_bd")); // 14 has no SNR
        assertEquals(4, first.size());
        assertNull(first.get(3).getString("draw_bar_chart_bd"));

        // The last sentence of the group adds satellite 30 and then asks for the chart to be
        // drawn.
        List<Bundle> last = feed("GBGSV,2,2,05,30,45,120,29");
        assertEquals(30, last.get(0).getInt("id_bd"));
        assertEquals("yes", last.get(1).getString("draw_bar_chart_bd"));
    }
}
