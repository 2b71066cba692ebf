// Stand-in for an NTRIP caster, a server that cannot be had here. It listens on a free port of
// 127.0.0.1, takes a base's stream with "SOURCE <password> <mount>" and relays it to the rovers
// that log in with "GET /<mount>" and Basic credentials. It keeps what sources and rovers sent it,
// so a run can compare. Written from the app's requests, not from any caster's code.
package com.braleren.ntripclient;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CasterStandIn implements Closeable {
    public final String mount;
    private final String sourcePassword;
    private final String user;
    private final String password;
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<OutputStream> rovers = new CopyOnWriteArrayList<>();
    /** What the source sent after its login. */
    public final ByteArrayOutputStream fromSource = new ByteArrayOutputStream();
    /** What the caster relayed to the rovers. */
    public final ByteArrayOutputStream toRovers = new ByteArrayOutputStream();
    /** What the rovers sent after their login (their GGA sentences). */
    public final ByteArrayOutputStream fromRovers = new ByteArrayOutputStream();

    public CasterStandIn(String mount, String sourcePassword, String user, String password) throws IOException {
        this.mount = mount;
        this.sourcePassword = sourcePassword;
        this.user = user;
        this.password = password;
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "caster");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public byte[] sourceBytes() {
        synchronized (fromSource) {
            return fromSource.toByteArray();
        }
    }

    public byte[] roverBytes() {
        synchronized (toRovers) {
            return toRovers.toByteArray();
        }
    }

    public String roverText() {
        synchronized (fromRovers) {
            return new String(fromRovers.toByteArray(), StandardCharsets.US_ASCII);
        }
    }

    /** Stops the caster: the port closes and every connection drops. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) socket.close();
    }

    /** Drops every connection, as a caster restart does; the port stays open. */
    public void drop() throws IOException {
        for (Socket socket : sockets) socket.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread session = new Thread(() -> session(socket), "caster session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one header line, without its CR LF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new java.io.BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request = line(in);
            if (request == null) return;
            String authorization = "";
            for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("authorization:")) authorization = header.substring(14).trim();
            }
            String[] parts = request.split(" ");
            if (parts[0].equals("SOURCE") && parts.length >= 3) {
                if (!parts[1].equals(sourcePassword) || !parts[2].equals(mount)) {
                    out.write("ERROR - Bad Password\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                relay(in);
            } else if (parts[0].equals("GET") && parts.length >= 2) {
                String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                if (!parts[1].equals("/" + mount) || !authorization.equals(expected)) {
                    out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                rovers.add(out);
                try {
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        synchronized (fromRovers) {
                            fromRovers.write(buffer, 0, n);
                        }
                    }
                } finally {
                    rovers.remove(out);
                }
            } else {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the peer or the caster went away
        } finally {
            sockets.remove(socket);
        }
    }

    /** Keeps the source's stream and passes it on to the rovers of the mount. */
    private void relay(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        boolean first = true;
        for (int n; (n = in.read(buffer)) >= 0; ) {
            int start = 0;
            // Blank lines that end the request are no data.
            while (first && start < n && (buffer[start] == '\r' || buffer[start] == '\n')) start++;
            if (start == n) continue;
            first = false;
            synchronized (fromSource) {
                fromSource.write(buffer, start, n - start);
            }
            for (OutputStream rover : rovers) {
                try {
                    rover.write(buffer, start, n - start);
                    synchronized (toRovers) {
                        toRovers.write(buffer, start, n - start);
                    }
                    rover.flush();
                } catch (IOException e) {
                    rovers.remove(rover);
                }
            }
        }
    }

    /** A base station feeding the caster: it logs in with SOURCE, then sends its frame every period. */
    public Closeable source(byte[] frame, long periodMillis) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port());
        OutputStream out = socket.getOutputStream();
        out.write(("SOURCE " + sourcePassword + " " + mount + "\r\nSource-Agent: NTRIP StandIn/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        Thread thread = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    out.write(frame);
                    out.flush();
                    Thread.sleep(periodMillis);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "base source");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
