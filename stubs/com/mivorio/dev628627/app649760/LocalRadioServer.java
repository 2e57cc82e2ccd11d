/*
 * Each connection is answered on its own thread, reading only the first request line, and all
 * audio is a generated 8-bit mono 8000 Hz sine tone rather than a relayed source.
 */
package com.mivorio.dev628627.app649760;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the stations' live stream server, which cannot be had here. On 127.0.0.1:8631 it
 * serves /stream, an endless live stream of tone; /7.html, the stream's statistics line computed
 * from its own listeners; /list.m3u, a list of two remote tracks; and those tracks under /files/.
 * Start it beside the app with start(), or run main().
 */
public final class LocalRadioServer implements Runnable {
    public static final int PORT = 8631;
    private static final int SAMPLE_RATE = 8000;
    private static LocalRadioServer running;

    private final ServerSocket socket;
    private int listeners;
    private int peakListeners;
    private int uniqueListeners;

    private LocalRadioServer() throws IOException {
        socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the server once per process; later calls return the running one. */
    public static synchronized LocalRadioServer start() throws IOException {
        if (running == null) {
            running = new LocalRadioServer();
            Thread thread = new Thread(running, "LocalRadioServer");
            thread.setDaemon(true);
            thread.start();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("LocalRadioServer listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; OutputStream out = s.getOutputStream()) {
            String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            String path = request == null ? "" : request.split(" ")[1];
            if (path.equals("/stream")) {
                stream(out);
            } else if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    // The fields follow the SHOUTcast 7.html order: current, status, peak,
                    // maximum, unique, bitrate, title. Here status is fixed at 1 and maximum at
                    // 100, unique counts every /stream connection, bitrate is 8000 × 8 / 1000 =
                    // 64, and the title comes from the listener count (one listener gives 550 Hz).
                    line = listeners + ",1," + peakListeners + ",100," + uniqueListeners + "," + (SAMPLE_RATE * 8 / 1000)
                            + ",Tone of " + (440 + 110 * listeners) + " Hz";
                }
                respond(out, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/list.m3u")) {
                respond(out, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Chime\nfiles/chime.wav\n#EXTINF:1,Bell\nfiles/bell.wav\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                byte[] tone = tone(path.contains("bell") ? 880 : 550, SAMPLE_RATE);
                respond(out, "audio/wav", concat(wavHeader(tone.length), tone));
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /** Sends tone until the listener goes away, counting it as a listener meanwhile. */
    private void stream(OutputStream out) throws IOException {
        synchronized (this) {
            listeners++;
            uniqueListeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: LocalRadioServer\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(wavHeader(Integer.MAX_VALUE - 36));
            byte[] tenth = tone(440, SAMPLE_RATE / 10);
            while (true) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void respond(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    /** 8-bit unsigned mono samples of a sine tone. */
    private static byte[] tone(int hertz, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE));
        }
        return data;
    }

    private static byte[] wavHeader(int dataLength) {
        byte[] header = new byte[44];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
