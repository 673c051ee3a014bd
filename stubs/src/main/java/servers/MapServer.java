// Replaces the mod's map server (mapServerUrl): the help manifest and files from a folder; other work adds its routes.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/** ../shared/SERVERS.md §4.1-4.2: {@code GET /help/manifest} is {@code <root>/help/manifest.json}, any other path a file under the root. */
public final class MapServer {
    final HttpServer server;
    private final Path root;

    MapServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());   // a resolve may fetch from this server
        server.createContext("/", ex -> send(ex, this.root.resolve(ex.getRequestURI().getPath().substring(1)).normalize()));
        server.createContext("/help/manifest", ex -> send(ex, this.root.resolve("help/manifest.json")));
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Serves requests under {@code pathPrefix} with {@code h} (map tiles, gif resolving). */
    public void route(String pathPrefix, HttpHandler h) { server.createContext(pathPrefix, h); }

    private void send(HttpExchange ex, Path file) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
