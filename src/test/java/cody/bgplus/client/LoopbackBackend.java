package cody.bgplus.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test-only HTTP server on 127.0.0.1: records every POST/PUT body and GET query, and answers each
 * with what the given function returns (for a POST/PUT it gets the body; for a GET of /community the
 * query, for any other path "path?query").
 */
public final class LoopbackBackend implements AutoCloseable {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoopbackBackend(Function<String, String> answer) throws IOException {
        // Port 0 lets the system pick a free port; url() and base() read the chosen one back from
        // the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Every method other than GET counts as a body-carrying request, so PUT, DELETE and
            // the rest all land in posts.
            boolean post = !"GET".equals(ex.getRequestMethod());
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            // A GET without a query yields null for /community and "path?null" for other paths,
            // because getRawQuery returns null.
            String in = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                             : "/community".equals(path) ? query : path + "?" + query;
            byte[] out = answer.apply(in).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The length must be the UTF-8 byte count, not the string length, or a reply with
            // non-ASCII text is cut short.
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            // Recorded once answered, so a test that waits for it never closes mid-reply.
            (post ? posts : queries).add(in);
        });
        server.start();
    }

    /** The community backend URL. */
    public String url() {
        return base() + "/community";
    }

    /** The server root, for map-server paths. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to 10 s until {@code n} POSTs have arrived. */
    public void awaitPosts(int n) throws InterruptedException {
        // Returns silently on timeout, so the caller must still check posts.size().
        long end = System.currentTimeMillis() + 10_000;
        while (posts.size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
