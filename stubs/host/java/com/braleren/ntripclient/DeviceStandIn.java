// Stand-in for the device (a GNSS receiver with an ESP32 logger), which cannot be had here. It is
// reached the way the app reaches the real one: over Robolectric's Bluetooth socket (see
// ShadowDeviceSocket) and, in Wi-Fi mode, as a TCP client of the phone's port 9000 on 127.0.0.1.
// It answers the logger's commands from its own state (a folder of log files, its Wi-Fi name and
// password) and, as a receiver, streams NMEA, RTCM 1005 and STQ frames for a position it is given.
package com.braleren.ntripclient;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceStandIn {
    /** What the receiver streams. */
    public enum Receiver { SILENT, ROVER, BASE }

    static volatile DeviceStandIn current;

    public final String name;
    public final String address;
    public final File logFolder;
    public volatile boolean on = true;
    /** A device that is linked but answers no command. */
    public volatile boolean answers = true;
    public String ssid = "esp32-alpha";
    public String wifiPassword = "alpha-logger";
    public volatile Receiver receiver = Receiver.SILENT;
    /** Base mode: the binary frames of each epoch, RTCM 1005 and (when asked) STQ 0xDF. */
    public volatile boolean rtcmFrames = true;
    public volatile boolean stqFrames = false;
    public volatile long epochMillis = 1000;
    public volatile double latitude, longitude, altitude;
    /** Satellites per talker: id and SNR (-1: no SNR), as the receiver reports them in GSV. */
    public final String[][] talkers = {{"GP", "3:45", "7:41", "12:38", "25:-1", "30:33"}, {"BD", "6:40", "14:37"},
            {"GL", "65:39", "72:35"}, {"GA", "11:42", "19:36"}, {"GI", "2:34", "5:31"}};
    /** What the receiver streamed to the phone over the newest link. */
    public final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    /** Corrections (bytes that are no command) the receiver got from the phone. */
    public final ByteArrayOutputStream corrections = new ByteArrayOutputStream();
    private volatile long lastCorrectionAt = 0;
    public final List<String> commandsSeen = new CopyOnWriteArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private volatile Thread wifiThread;
    private volatile Socket wifiSocket;

    public DeviceStandIn(String name, String address, File logFolder) {
        this.name = name;
        this.address = address;
        this.logFolder = logFolder;
        logFolder.mkdirs();
    }

    /** Bonds the device with the phone and makes it the one reached over Bluetooth. */
    public DeviceStandIn install() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        current = this;
        return this;
    }

    /** Switches the device off: every link drops (the Wi-Fi one fails at the phone) and no new one is taken. */
    public void off() {
        on = false;
        for (Link link : links) link.close();
        if (wifiThread != null) wifiThread.interrupt();
        Socket socket = wifiSocket;
        if (socket != null) {
            try {
                socket.setSoLinger(true, 0); // reset, not an orderly close
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public byte[] streamedBytes() {
        synchronized (streamed) {
            return streamed.toByteArray();
        }
    }

    public boolean linked() {
        return !links.isEmpty();
    }

    /** Adds a log file; type B (base) or R (rover), named by its start time. */
    public File addLog(char type, Date start, byte[] content) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File file = new File(logFolder, type + format.format(start));
        Files.write(file.toPath(), content);
        return file;
    }

    private File[] logs() {
        File[] files = logFolder.listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The 20-byte name the logger reports: type letter and "yyyy/MM/dd HH:mm:ss". */
    static String reportedName(File log) {
        SimpleDateFormat disk = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        disk.setTimeZone(TimeZone.getTimeZone("UTC"));
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return log.getName().charAt(0) + shown.format(disk.parse(log.getName().substring(1)));
        } catch (ParseException e) {
            return log.getName();
        }
    }

    Link accept(OutputStream toPhone, InputStream fromPhone) {
        Link link = new Link(toPhone, fromPhone);
        synchronized (streamed) {
            streamed.reset();
        }
        links.add(link);
        link.start();
        return link;
    }

    /** One Bluetooth link: a single writer thread (the pipe needs its writer alive), a reader and the receiver's stream. */
    class Link {
        private final OutputStream toPhone;
        private final InputStream fromPhone;
        private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        private final Thread writer, reader, streamer;
        private volatile boolean open = true;

        Link(OutputStream toPhone, InputStream fromPhone) {
            this.toPhone = toPhone;
            this.fromPhone = fromPhone;
            writer = new Thread(this::write, "device writer");
            reader = new Thread(this::read, "device reader");
            streamer = new Thread(this::stream, "device receiver");
            for (Thread t : new Thread[]{writer, reader, streamer}) t.setDaemon(true);
        }

        void start() {
            writer.start();
            reader.start();
            streamer.start();
        }

        void send(byte[] bytes) {
            if (open) outgoing.add(bytes);
        }

        void close() {
            if (!open) return;
            open = false;
            links.remove(this);
            reader.interrupt();
            streamer.interrupt();
            outgoing.add(new byte[0]); // wakes the writer, which closes the pipe
        }

        private void write() {
            try {
                while (true) {
                    byte[] bytes = outgoing.take();
                    if (!open) break;
                    toPhone.write(bytes);
                    toPhone.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
            try {
                toPhone.close();
            } catch (IOException ignored) {
            }
        }

        private void read() {
            byte[] pending = new byte[4096];
            int length = 0;
            while (open) {
                int n;
                try {
                    n = fromPhone.read(pending, length, pending.length - length);
                } catch (InterruptedIOException e) {
                    break; // the link was closed
                } catch (IOException e) {
                    continue; // the phone thread that last wrote has ended; the link stays
                }
                if (n < 0) break;
                length = handle(pending, length + n, this::send, this);
            }
            close();
        }

        private void stream() {
            try {
                while (open) {
                    Thread.sleep(epochMillis);
                    byte[] epoch = epoch();
                    if (epoch.length == 0) continue;
                    synchronized (streamed) {
                        streamed.write(epoch, 0, epoch.length);
                    }
                    send(epoch);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    interface Sender {
        void send(byte[] bytes);
    }

    /**
     * Takes the commands out of the bytes received, answers them and keeps the rest as corrections
     * for the receiver; returns how many bytes are left for the next read.
     */
    private int handle(byte[] b, int length, Sender out, Link link) {
        int start = 0;
        while (start < length) {
            int magic = indexOf(b, start, length);
            int end = magic < 0 ? length : magic;
            if (end > start) {
                synchronized (corrections) {
                    corrections.write(b, start, end - start);
                }
                lastCorrectionAt = System.currentTimeMillis();
                start = end;
            }
            if (magic < 0 || length - magic < 9) break;
            int total = 9 + (((b[magic + 7] & 0xff) << 8) | (b[magic + 8] & 0xff)) + 4;
            if (length - magic < total) break;
            command(Arrays.copyOfRange(b, magic, magic + total), out, link);
            start = magic + total;
        }
        System.arraycopy(b, start, b, 0, length - start);
        return length - start;
    }

    private static int indexOf(byte[] b, int from, int to) {
        outer:
        for (int i = from; i < to; i++) {
            for (int j = 0; j < 4; j++) {
                if (i + j >= to) return i; // a possible start of "strq" at the end: wait for more
                if (b[i + j] != "strq".charAt(j)) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] reply(byte[] command, byte[] payload) {
        int cmd = ((command[4] & 0xff) << 8) | (command[5] & 0xff);
        return new Esp32Command(cmd, command[6], payload.length, payload).parameters;
    }

    private static final byte[] ACK = {1};

    /** Answers one command frame of the logger's protocol. */
    private void command(byte[] frame, Sender out, Link link) {
        int cmd = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
        byte[] payload = Arrays.copyOfRange(frame, 9, frame.length - 4);
        if (!Arrays.equals(frame, new Esp32Command(cmd, frame[6], payload.length, payload).parameters)) {
            return; // bad CRC: a real logger drops the frame
        }
        commandsSeen.add(cmd + "/" + frame[6]);
        if (!answers) return;
        int index = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 0;
        File[] logs = logs();
        switch (cmd) {
            case 0: // receiver mux: the stand-in's receiver streams the same either way
                out.send(reply(frame, ACK));
                break;
            case 1: // Wi-Fi SSID
                out.send(reply(frame, ssid.getBytes()));
                break;
            case 2: // Wi-Fi password
                out.send(reply(frame, wifiPassword.getBytes()));
                break;
            case 3: // switch to Wi-Fi
                out.send(reply(frame, ACK));
                startWifi();
                break;
            case 9: // number of log files
                out.send(reply(frame, new byte[]{(byte) (logs.length >> 8), (byte) logs.length}));
                break;
            case 10: // size of a log file
                out.send(reply(frame, ByteBuffer.allocate(4).putInt(index < logs.length ? (int) logs[index].length() : 0).array()));
                break;
            case 11: // name of a log file
                out.send(reply(frame, Arrays.copyOf((index < logs.length ? reportedName(logs[index]) : "").getBytes(), 20)));
                break;
            case 12: // erase all
                for (File log : logs) log.delete();
                out.send(reply(frame, new byte[]{(byte) (logs().length == 0 ? 1 : 0)}));
                break;
            case 13: // reboot: the link drops
                if (link != null) link.close();
                break;
            case 0x8002: // over Wi-Fi: a log file's bytes
                try {
                    out.send(index < logs.length ? Files.readAllBytes(logs[index].toPath()) : new byte[0]);
                } catch (IOException e) {
                    out.send(new byte[0]);
                }
                break;
            case 0x8004: // over Wi-Fi: back to Bluetooth
                out.send(reply(frame, ACK));
                break;
            default:
                break;
        }
    }

    /** Joins the phone's TCP server on port 9000 and serves commands there until switched back. */
    private void startWifi() {
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            while (on && System.currentTimeMillis() < end) {
                try (Socket socket = new Socket("127.0.0.1", 9000)) {
                    wifiSocket = socket;
                    serveWifi(socket);
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }, "device wifi");
        thread.setDaemon(true);
        wifiThread = thread;
        thread.start();
    }

    private void serveWifi(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        boolean[] back = {false};
        Sender sender = bytes -> {
            try {
                out.write(bytes);
                out.flush();
                if (bytes.length > 5 && bytes[4] == (byte) 0x80 && bytes[5] == 4) back[0] = true;
            } catch (IOException ignored) {
            }
        };
        byte[] pending = new byte[4096];
        int length = 0;
        while (on && !back[0]) {
            int n = in.read(pending, length, pending.length - length);
            if (n < 0) return;
            length = handle(pending, length + n, sender, null);
        }
    }

    /** One second of receiver output. */
    private byte[] epoch() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Date now = new Date();
        try {
            switch (receiver) {
                case ROVER:
                    boolean fixed = System.currentTimeMillis() - lastCorrectionAt < 5000;
                    out.write(Nmea.gga(now, latitude, longitude, altitude, fixed ? 4 : 1,
                            fixed ? (System.currentTimeMillis() - lastCorrectionAt) / 1000.0 : -1).getBytes());
                    for (String[] talker : talkers) out.write(Nmea.gsv(talker).getBytes());
                    break;
                case BASE:
                    out.write(Nmea.gga(now, latitude, longitude, altitude, 1, -1).getBytes());
                    if (rtcmFrames) out.write(Rtcm.frame1005(latitude, longitude, altitude));
                    if (stqFrames) out.write(Rtcm.stqDf(latitude, longitude, altitude));
                    out.write(Nmea.gsv(talkers[0]).getBytes());
                    break;
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
        return out.toByteArray();
    }

    /** The receiver's NMEA sentences. */
    static final class Nmea {
        static String sentence(String body) {
            int sum = 0;
            for (char c : body.toCharArray()) sum ^= c;
            return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
        }

        static String gga(Date time, double lat, double lon, double alt, int quality, double age) {
            SimpleDateFormat t = new SimpleDateFormat("HHmmss", Locale.US);
            t.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utc = t.format(time) + String.format(Locale.US, ".%02d", time.getTime() % 1000 / 10);
            return sentence(String.format(Locale.US, "GPGGA,%s,%s,%s,%d,12,0.8,%.3f,M,0.000,M,%s,%s", utc,
                    degrees(Math.abs(lat), 2) + "," + (lat < 0 ? "S" : "N"), degrees(Math.abs(lon), 3) + "," + (lon < 0 ? "W" : "E"),
                    quality, alt, age < 0 ? "" : String.format(Locale.US, "%.1f", age), age < 0 ? "" : "0000"));
        }

        private static String degrees(double value, int width) {
            int deg = (int) value;
            return String.format(Locale.US, "%0" + width + "d%010.7f", deg, (value - deg) * 60);
        }

        /** GSV sentences of one talker, four satellites each. */
        static String gsv(String[] talker) {
            int count = talker.length - 1;
            int sentences = (count + 3) / 4;
            StringBuilder out = new StringBuilder();
            for (int s = 0; s < sentences; s++) {
                StringBuilder body = new StringBuilder(String.format(Locale.US, "%sGSV,%d,%d,%02d", talker[0], sentences, s + 1, count));
                for (int i = 4 * s + 1; i <= Math.min(count, 4 * s + 4); i++) {
                    String[] sat = talker[i].split(":");
                    body.append(String.format(Locale.US, ",%02d,45,120,%s", Integer.parseInt(sat[0]), sat[1].equals("-1") ? "" : sat[1]));
                }
                out.append(sentence(body.toString()));
            }
            return out.toString();
        }
    }

    /** The receiver's binary frames: RTCM 3 message 1005 and the STQ 0xDF navigation message. */
    static final class Rtcm {
        static double[] ecef(double lat, double lon, double alt) {
            double a = 6378137.0, e2 = 6.69437999014e-3;
            double phi = Math.toRadians(lat), lam = Math.toRadians(lon);
            double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
            return new double[]{(n + alt) * Math.cos(phi) * Math.cos(lam), (n + alt) * Math.cos(phi) * Math.sin(lam),
                    (n * (1 - e2) + alt) * Math.sin(phi)};
        }

        static int crc24q(byte[] b, int length) {
            int crc = 0;
            for (int i = 0; i < length; i++) {
                crc ^= (b[i] & 0xff) << 16;
                for (int j = 0; j < 8; j++) {
                    crc <<= 1;
                    if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
                }
            }
            return crc & 0xFFFFFF;
        }

        private static void bits(byte[] b, int pos, int len, long value) {
            for (int i = 0; i < len; i++) {
                if (((value >> (len - 1 - i)) & 1) != 0) b[(pos + i) / 8] |= (byte) (0x80 >> ((pos + i) % 8));
            }
        }

        static byte[] frame1005(double lat, double lon, double alt) {
            double[] xyz = ecef(lat, lon, alt);
            byte[] payload = new byte[19];
            bits(payload, 0, 12, 1005);
            bits(payload, 12, 12, 0);     // reference station id
            bits(payload, 24, 6, 0);      // ITRF year
            bits(payload, 30, 4, 0b1001); // GPS, no GLONASS, no Galileo, reference station
            bits(payload, 34, 38, Math.round(xyz[0] * 10000));
            bits(payload, 74, 38, Math.round(xyz[1] * 10000));
            bits(payload, 114, 38, Math.round(xyz[2] * 10000));
            byte[] frame = new byte[3 + payload.length + 3];
            frame[0] = (byte) 0xD3;
            frame[1] = (byte) (payload.length >> 8);
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            int crc = crc24q(frame, 3 + payload.length);
            frame[frame.length - 3] = (byte) (crc >> 16);
            frame[frame.length - 2] = (byte) (crc >> 8);
            frame[frame.length - 1] = (byte) crc;
            return frame;
        }

        static byte[] stqDf(double lat, double lon, double alt) {
            double[] xyz = ecef(lat, lon, alt);
            ByteBuffer payload = ByteBuffer.allocate(81);
            payload.put((byte) 0xDF).put((byte) 1).put((byte) 2).putShort((short) 2345).putDouble(123456.0);
            payload.putDouble(xyz[0]).putDouble(xyz[1]).putDouble(xyz[2]);
            return new V9Command(payload.array()).parameters; // A0 A1, length, payload, XOR, CR LF
        }
    }
}
