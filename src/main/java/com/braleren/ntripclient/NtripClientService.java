/*
 * The rover's link, started and bound by NtripClientMainActivity and PpkMainActivity. The device
 * link (DeviceLinkService) reads the receiver's NMEA: each GGA
 * becomes a fix message (3) and sets the phone's mock GPS location, each GSV group becomes the
 * satellite messages of its constellation. Another thread logs in to the caster of the rover
 * settings, sends it the latest GGA and writes the corrections it relays to the receiver, counting
 * them (4). The RTCM 1005 in those corrections gives the base position for the baseline length.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class NtripClientService extends DeviceLinkService {
    /**
     * True from onCreate to onDestroy, so screens can check whether the service exists without
     * binding to it.
     */
    private static boolean isRunning = false;

    /**
     * Created by the caster thread and closed from onDestroy on the main thread. Closing it
     * unblocks a pending connect or read.
     */
    private volatile Socket caster;
    private Thread casterThread;
    private SharedPreferences settings;

    /** Shown as info1 with every fix: the caster login as it stands. */
    private volatile String casterStatus = "Caster: connecting";
    /**
     * The latest GGA with its CRLF. The link thread writes it and the caster thread sends it; it
     * stays null until the receiver gives one.
     */
    private volatile String lastGga;
    /**
     * Replaced, not edited, on each GGA, so a status request always sends one whole fix.
     */
    private volatile Bundle lastFix = new Bundle();
    /**
     * Null until an RTCM 1005 frame arrives in the corrections; until then, fixes carry no
     * baseline.
     */
    private volatile double[] baseLatLon;
    /**
     * Each flag is set once and stays set. mockRefused stops mock updates after the first refusal,
     * testProviderAdded makes the provider be added only once, and baseReported lets message 206
     * go out once per service.
     */
    private volatile boolean mockRefused, testProviderAdded, baseReported;
    private volatile boolean saveNmea;
    /**
     * Chosen the first time logging is on and then kept, so turning logging off and on again
     * appends to the same file.
     */
    private String nmeaFileName;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service lives through binding; if the system kills it, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        readLogSetting();
        casterThread = new Thread(this::keepCaster, "NtripClientService caster");
        casterThread.start();
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // super.onDestroy clears running first. The caster loop therefore returns instead of
        // reconnecting once its socket is closed and its sleep is interrupted.
        super.onDestroy();
        close(caster);
        casterThread.interrupt();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void readLogSetting() {
        saveNmea = settings.getBoolean("savenmeadata_rover", false);
        if (saveNmea && nmeaFileName == null) {
            nmeaFileName = AlUtility.GetDateTimeFileName("NMEA_", ".txt");
        }
    }

    // ---------------------------------------------------------------- receiver

    /** Splits the receiver's stream into NMEA sentences; an RTCM frame in it means a base receiver. */
    @Override
    void readDevice(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        StringBuilder line = new StringBuilder();
        int previous = 0;
        while (running) {
            int n = in.read(buffer);
            // End of stream counts as a lost link, so keepLink closes the socket and reconnects.
            if (n < 0) throw new IOException("link closed");
            // Raw bytes are logged as read, including partial sentences and any binary data.
            if (saveNmea) AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.Logs, nmeaFileName, true, buffer, n);
            for (int i = 0; i < n; i++) {
                int b = buffer[i] & 0xff;
                // An RTCM 3 frame starts with 0xD3 followed by a byte whose top six bits are zero.
                // previous lives outside the read loop, so a pair split across two reads is still
                // seen.
                if (previous == 0xD3 && (b & 0xFC) == 0 && !baseReported) {
                    baseReported = true;
                    sendToClients(Message.obtain(null, 206));
                }
                previous = b;
                // A '$' always starts a new sentence, so bytes before it, or an unterminated
                // earlier sentence, are dropped.
                if (b == '$') {
                    line.setLength(0);
                }
                // CR and LF both end a sentence; the LF of a CRLF then finds an empty line and
                // does nothing.
                if (b == '\n' || b == '\r') {
                    if (line.length() > 0 && line.charAt(0) == '$') sentence(line.toString());
                    line.setLength(0);
                } else if (b >= ' ' && b < 127 && line.length() < 200) {
                    line.append((char) b);
                }
            }
        }
    }

    /** Handles one NMEA sentence whose checksum holds. */
    void sentence(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (star < 0) return;
        int sum = 0;
        // The checksum is the XOR of every character between '$' and '*'. It is compared as two
        // hex digits in either case, and a sentence that fails it is ignored.
        for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
        if (!sentence.substring(star + 1).trim().equalsIgnoreCase(String.format("%02X", sum))) return;
        // A limit of -1 keeps trailing empty fields, so field indexes stay fixed when the last
        // fields are blank.
        String[] f = sentence.substring(1, star).split(",", -1);
        if (f[0].length() < 5) return;
        // f[0] holds talker and type together: GPGGA gives type GGA and talker GP.
        String type = f[0].substring(2);
        if (type.equals("GGA")) {
            lastGga = sentence + "\r\n";
            gga(f);
        } else if (type.equals("GSV")) {
            gsv(f[0].substring(0, 2), f);
        }
    }

    static String fixName(String quality) {
        // GGA quality codes; any other code, including 0 and 6, shows as Invalid.
        switch (quality) {
            case "1": return "GPS";
            case "2": return "DGPS";
            case "4": return "Fixed RTK";
            case "5": return "Float RTK";
            default: return "Invalid";
        }
    }

    /** ddmm.mmmm with its hemisphere to decimal degrees. */
    static double degrees(String value, String hemisphere) {
        // The degrees are every digit except the two before the point. "4807.038" N gives 48 +
        // 7.038 / 60 = 48.1173, and "01131.000" W gives -(11 + 31 / 60) = -11.5167.
        int dot = value.indexOf('.');
        int degreeDigits = (dot < 0 ? value.length() : dot) - 2;
        double degrees = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees;
    }

    private void gga(String[] f) {
        Bundle fix = new Bundle();
        fix.putString("fix", fixName(f[6]));
        // Every key is put on every fix, empty when unknown, so a client that overwrites its
        // fields never keeps a stale value.
        fix.putString("info1", casterStatus);
        fix.putString("rtk_age", f[13].isEmpty() ? "" : "Age: " + f[13] + " s");
        fix.putString("info4", "Satellites: " + f[7]);
        fix.putString("info5", "HDOP: " + f[8]);
        // "123519" becomes "UTC 12:35:19"; any fraction stays after the seconds.
        fix.putString("info6", f[1].length() >= 6 ? "UTC " + f[1].substring(0, 2) + ":" + f[1].substring(2, 4) + ":" + f[1].substring(4) : "");
        fix.putString("baseline_length", "");
        // Quality 0 means no fix. The position fields are then cleared and the mock location is
        // left as it was.
        if (!f[2].isEmpty() && !f[4].isEmpty() && !f[6].equals("0")) {
            double lat = degrees(f[2], f[3]);
            double lon = degrees(f[4], f[5]);
            fix.putString("info2", String.format(Locale.US, "%.9f", lat));
            fix.putString("info3", String.format(Locale.US, "%.9f", lon));
            fix.putString("altitude", f[9]);
            double[] base = baseLatLon;
            if (base != null) {
                float[] distance = new float[1];
                // distanceBetween gives metres, so 1500 m shows as "Baseline: 1.500 km".
                Location.distanceBetween(base[0], base[1], lat, lon, distance);
                fix.putString("baseline_length", String.format(Locale.US, "Baseline: %.3f km", distance[0] / 1000));
            }
            setMockLocation(lat, lon, f[9].isEmpty() ? 0 : Double.parseDouble(f[9]));
        } else {
            fix.putString("info2", "");
            fix.putString("info3", "");
            fix.putString("altitude", "");
        }
        lastFix = fix;
        Message msg = Message.obtain(null, 3);
        msg.setData(fix);
        sendToClients(msg);
    }

    private static String constellation(String talker) {
        // GN and unlisted talkers map to null, and their GSV sentences are ignored.
        switch (talker) {
            case "GP": return "gps";
            case "BD":
            case "GB": return "bd";
            case "GL": return "glo";
            case "GA": return "gali";
            case "GI": return "navic";
            default: return null;
        }
    }

    /** One GSV sentence: its group's first clears the chart's data, each satellite with an SNR adds a bar, the last draws. */
    private void gsv(String talker, String[] f) {
        String x = constellation(talker);
        if (x == null || f.length < 4) return;
        // f[1] is the group's sentence count and f[2] is this sentence's number. Sentence 1
        // clears, and the sentence whose number equals the count draws, so a group of 3 clears on
        // the first and draws on the third.
        if (f[2].equals("1")) satellites("clear_id_snr_" + x, x, 0, 0);
        // Satellites come in blocks of id, elevation, azimuth and SNR. The i + 3 guard skips an
        // incomplete trailing block, such as a lone signal id after the last satellite.
        for (int i = 4; i + 3 < f.length; i += 4) {
            // An empty SNR means the satellite is not tracked, so no bar is added.
            if (f[i].isEmpty() || f[i + 3].isEmpty()) continue;
            satellites(null, x, Integer.parseInt(f[i]), Integer.parseInt(f[i + 3]));
        }
        if (f[2].equals(f[1])) satellites("draw_bar_chart_" + x, x, 0, 0);
    }

    private void satellites(String action, String x, int id, int snr) {
        Bundle bundle = new Bundle();
        if (action != null) {
            // Action bundles carry only a flag key such as clear_id_snr_gps, while satellite
            // bundles carry id_ and snr_ keys with the same suffix. Both go out as message 3, like
            // fixes, and differ only by their keys.
            bundle.putString(action, "yes");
        } else {
            bundle.putInt("id_" + x, id);
            bundle.putInt("snr_" + x, snr);
        }
        Message msg = Message.obtain(null, 3);
        msg.setData(bundle);
        sendToClients(msg);
    }

    /** The fix as the phone's GPS location, through the GPS test provider. */
    private void setMockLocation(double lat, double lon, double alt) {
        if (mockRefused) return;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // The test provider is added once per service and only updated after that.
            if (!testProviderAdded) {
                lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
                testProviderAdded = true;
            }
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAltitude(alt);
            location.setAccuracy(1.0f);
            location.setTime(System.currentTimeMillis());
            // setTestProviderLocation rejects a location that lacks time, elapsed realtime or
            // accuracy, so all three are set.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        } catch (SecurityException e) {
            // Thrown when the app may not mock locations. Clients hear it once, as message 17, and
            // no further attempt is made.
            mockRefused = true;
            sendToClients(Message.obtain(null, 17));
        }
    }

    // ---------------------------------------------------------------- caster

    private void keepCaster() {
        while (running) {
            boolean refused = false;
            try {
                // streamCaster returns false only for a refused login.
                refused = !streamCaster();
            } catch (IOException e) {
                Log.d("NtripClientService", "caster: " + e);
            }
            close(caster);
            // A refused login ends the thread for good; later fixes carry the status in info1, and
            // no retry follows. Other failures send message 16 and retry after 3 s.
            if (!running || refused) return;
            casterStatus = "Caster: gone";
            sendToClients(Message.obtain(null, 16));
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Logs in and relays the corrections until the caster goes; false when it refuses the login. */
    private boolean streamCaster() throws IOException {
        String user = settings.getString("ntripusername", "");
        String password = settings.getString("ntrippassword", "");
        caster = new Socket();
        // A connection attempt gives up after 10 s, and the port defaults to 2101 when unset.
        caster.connect(new InetSocketAddress(settings.getString("ntripcasterip", ""),
                Integer.parseInt(settings.getString("ntripcasterport", "2101"))), 10000);
        OutputStream out = caster.getOutputStream();
        InputStream in = caster.getInputStream();
        // NO_WRAP keeps the encoded credentials on one line, as an HTTP header needs.
        String auth = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        out.write(("GET /" + settings.getString("ntripstream", "") + " HTTP/1.0\r\nUser-Agent: NTRIP Alpha+/" + BuildConfig.VERSION_NAME
                + "\r\nAuthorization: Basic " + auth + "\r\n\r\n").getBytes());
        out.flush();
        String reply = readLine(in);
        // Any first reply line containing 200 counts as accepted, such as "ICY 200 OK" or
        // "HTTP/1.1 200 OK". An empty or different reply is treated as a refused login.
        if (reply == null || !reply.contains("200")) {
            casterStatus = "Bad username or password";
            return false;
        }
        casterStatus = "Caster: connected";
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        int total = 0;
        // Zero makes the first GGA go out as soon as one exists.
        long ggaSentAt = 0;
        // Set after the login so that the read below wakes at least once a second. The GGA then
        // still goes out every 5 s when the caster is silent. The login line itself is read
        // without a timeout.
        caster.setSoTimeout(1000);
        while (running) {
            String gga = lastGga;
            if (gga != null && System.currentTimeMillis() - ggaSentAt > 5000) {
                out.write(gga.getBytes());
                out.flush();
                ggaSentAt = System.currentTimeMillis();
            }
            int n;
            try {
                n = in.read(buffer);
            } catch (java.net.SocketTimeoutException e) {
                continue;
            }
            if (n < 0) return true;
            // Copied because buffer is reused while the write to the device waits in the executor.
            final byte[] chunk = java.util.Arrays.copyOf(buffer, n);
            writeToDevice(chunk);
            total += n;
            // total counts only this connection's bytes and starts again at 0 after a reconnect;
            // it travels in arg1.
            sendToClients(Message.obtain(null, 4, total, 0));
            frames.write(chunk, 0, n);
            // baseStation returns the bytes of any unfinished frame, so a frame split across reads
            // is parsed once it is complete.
            frames = baseStation(frames);
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        // Returns null only when the stream ended before any character arrived; a partial last
        // line is still returned.
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    /** Takes the base position out of the RTCM 1005 frames of the corrections; keeps what is left. */
    private ByteArrayOutputStream baseStation(ByteArrayOutputStream frames) {
        byte[] b = frames.toByteArray();
        int i = 0;
        while (i < b.length) {
            // Bytes before a 0xD3 are skipped one at a time until a frame start is found.
            if ((b[i] & 0xff) != 0xD3) {
                i++;
                continue;
            }
            // An incomplete header or frame stops the scan with i at its start, and everything
            // from there is kept for the next call. For example, 10 bytes of a frame with length
            // 19 need 25, so they wait.
            if (b.length - i < 6) break;
            // Frame layout: 0xD3, then six reserved bits and a 10-bit payload length, then the
            // payload, then a 3-byte CRC. That is why the whole frame is length + 6.
            int length = ((b[i + 1] & 0x03) << 8) | (b[i + 2] & 0xff);
            if (b.length - i < length + 6) break;
            // The first 12 payload bits are the message number: bytes 0x3E and 0xD0 give 0x3ED =
            // 1005.
            int number = ((b[i + 3] & 0xff) << 4) | ((b[i + 4] & 0xff) >> 4);
            // A 1005 payload is 152 bits, which is 19 bytes.
            if (number == 1005 && length >= 19) {
                byte[] frame = java.util.Arrays.copyOfRange(b, i, i + length + 6);
                NtripServerMainActivity.RtcmParser parser = new NtripServerMainActivity.RtcmParser();
                ECEF ecef = new ECEF();
                // 34, 74 and 114 are where X, Y and Z start in the 1005 message body.
                ecef.setXPosition(new DistanceMetric(parser.GetBitData38(frame, 34), DistanceMetric.Unit.METERS));
                ecef.setYPosition(new DistanceMetric(parser.GetBitData38(frame, 74), DistanceMetric.Unit.METERS));
                ecef.setZPosition(new DistanceMetric(parser.GetBitData38(frame, 114), DistanceMetric.Unit.METERS));
                LLA lla = ecef.asLLA();
                baseLatLon = new double[]{lla.getLat(), lla.getLon()};
            }
            i += length + 6;
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // i never exceeds b.length, so this copies either nothing or the unfinished tail.
        rest.write(b, i, b.length - i);
        return rest;
    }

    @Override
    boolean handle(Message msg) {
        switch (msg.what) {
            case 3: // status: the latest fix
                Message fix = Message.obtain(null, 3);
                // Every status reply shares the same bundle; it is not changed after being stored.
                fix.setData(lastFix);
                sendToClients(fix);
                return true;
            case 9: // a note, kept in the NMEA log
                String note = msg.getData().getString("note", "");
                // Notes are dropped when logging is off. When logging is on, they become "# note"
                // lines in the NMEA log.
                if (saveNmea) {
                    byte[] line = ("# " + note + "\r\n").getBytes();
                    AlUtility.SaveFileChunk(this, AlUtility.SpecFolder.Logs, nmeaFileName, true, line, line.length);
                }
                return true;
            case 10: // a screen resumed: the settings may have changed
                // Rereads savenmeadata_rover; a file name is made only when logging is turned on
                // for the first time.
                readLogSetting();
                return true;
            default:
                return false;
        }
    }
}
