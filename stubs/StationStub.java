/*
 * Stand-in for the station's API, which can't be had here: a small HTTP server on this machine's
 * loopback that keeps the station's track log.
 *   POST /air          airs a track; the body is its "Artist - Title"
 *   GET  /NowPlaying   {"current_track": {"title", "artwork_url_large"}} for the track on air
 *   GET  /History      {"tracks": [{"title", "artwork_url"}, ...]} for the tracks aired, newest first
 *   GET  /logo.png, /artwork/N.png   the station logo and each track's artwork (placeholder images)
 * Run it with: java stubs/StationStub.java [port]   (the port of the app's api_url setting, 18080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StationStub {
    private static final Path IMAGES = Path.of(System.getProperty("user.dir"), "stubs");

    private final List<String> titles = new ArrayList<>();
    private final HttpServer server;

    public StationStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StationStub(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public synchronized void air(String title) {
        titles.add(title);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String type = "application/json";
        byte[] body;

        if (path.equals("/air") && exchange.getRequestMethod().equals("POST")) {
            air(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/NowPlaying") || path.equals("/History")) {
            body = answer(path.equals("/History"), base).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/logo.png") || path.matches("/artwork/\\d+\\.png")) {
            type = "image/png";
            body = Files.readAllBytes(IMAGES.resolve(path.equals("/logo.png") ? "logo.png" : "artwork.png"));
        } else {
            status = 404;
            type = "text/plain";
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(boolean history, String base) {
        List<String> tracks = new ArrayList<>();
        for (int i = titles.size() - 1; i >= 0; i--) {
            String artwork = quote(base + "/artwork/" + (i + 1) + ".png");
            tracks.add("{\"title\": " + quote(titles.get(i)) + ", \"artwork_url"
                    + (history ? "\": " : "_large\": ") + artwork + "}");
        }
        if (history) {
            return "{\"tracks\": [" + String.join(", ", tracks) + "]}";
        }
        return "{\"current_track\": " + (tracks.isEmpty() ? "null" : tracks.get(0)) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
