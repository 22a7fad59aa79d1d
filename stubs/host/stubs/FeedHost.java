/*
 * Each request reads its file whole from a path relative to the working directory; paths outside
 * /feeds/ or /img/, those that leave stubs/data once normalized, and non-files get 404, and every
 * non-.png file is labeled RSS.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the web hosts of the app's feeds: serves the feed files of stubs/data/feeds under
 * /feeds/ and the images of stubs/data/img under /img/, on port 18086 of this machine, where the
 * feed URL strings point. Run it alone with
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.FeedHost
 */
public final class FeedHost {
    public static final int PORT = 18086;
    private static final Path DATA = Paths.get("stubs", "data");

    private FeedHost() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith("/feeds/") || path.startsWith("/img/")
                    ? DATA.resolve(path.substring(1)).normalize() : null;
            if (file == null || !file.startsWith(DATA) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".png") ? "image/png" : "application/rss+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Feed host on http://localhost:" + PORT + "/feeds/");
    }
}
