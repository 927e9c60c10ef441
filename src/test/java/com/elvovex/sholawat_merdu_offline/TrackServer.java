package com.elvovex.sholawat_merdu_offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 for the tests: it serves audio bytes, a 404 for a path with
 * "missing", an HTML page for one with "page", and for /slow.mp3 the first half, then the rest
 * once released.
 */
final class TrackServer implements AutoCloseable {

    /**
     * Static and refilled by each constructor with the same pattern, so every instance sends
     * identical bytes.
     */
    static final byte[] AUDIO = new byte[100000];
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port; folder() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.contains("page");
            // The header is set before the status check, so a 404 carries it too.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.contains("missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is declared up front, so a client of /slow.mp3 gets half the bytes
            // and then waits for more.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("/slow.mp3")) {
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    // Blocks this handler thread until release is counted down, at the latest by
                    // close().
                    release.await();
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    /** The folder URL that the server serves tracks from, ending in '/'. */
    String folder() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/";
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
