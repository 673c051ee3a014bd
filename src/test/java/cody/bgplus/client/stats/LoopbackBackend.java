package cody.bgplus.client.stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test-only community backend on 127.0.0.1: records every POST body and GET query, and answers
 * each with the JSON the given function returns (for a POST it gets the body, for a GET the query).
 */
final class LoopbackBackend implements AutoCloseable {
    final List<String> posts = new CopyOnWriteArrayList<>();
    final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LoopbackBackend(Function<String, String> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/community", ex -> {
            boolean post = "POST".equals(ex.getRequestMethod());
            String in = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                             : ex.getRequestURI().getRawQuery();
            byte[] out = answer.apply(in).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            // Recorded once answered, so a test that waits for it never closes mid-reply.
            (post ? posts : queries).add(in);
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/community";
    }

    /** Waits up to 10 s until {@code n} POSTs have arrived. */
    void awaitPosts(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (posts.size() < n && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
