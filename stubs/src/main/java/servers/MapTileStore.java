// Replaces the team map server's tile store: tile index, tile images, and the token-checked level-0 tile upload under /maptiles/.
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Tiles live in {@code <mapRoot>/maptiles/<dim>/<L>/<rx>_<rz>.png} (512×512, alpha 0 = unknown),
 * with {@code index.json} = {@code {"tiles":{"<rx>_<rz>":updatedMs}}} beside them.
 * {@code GET} serves both (an empty index where none exists); {@code PUT …/0/<rx>_<rz>.png?token=…}
 * lays the upload's visible pixels over the stored tile, rebuilds levels 1..4 and the indexes.
 */
public final class MapTileStore implements HttpHandler {
    private static final int N = 512, MAX_LEVEL = 4;
    private static final Pattern PATH = Pattern.compile("/maptiles/([a-z0-9_.-]+)/(\\d)/(?:index\\.json|(-?\\d+)_(-?\\d+)\\.png)");

    private final Path root;

    public MapTileStore(Path mapRoot) {
        this.root = mapRoot.resolve("maptiles");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) { send(ex, 404, "{\"status\":\"error\",\"message\":\"not found\"}", "application/json"); return; }
        Path file = root.resolve(m.group(1)).resolve(m.group(2))
                .resolve(m.group(3) == null ? "index.json" : m.group(3) + "_" + m.group(4) + ".png");
        if ("GET".equals(ex.getRequestMethod())) {
            if (Files.exists(file)) send(ex, 200, Files.readAllBytes(file), m.group(3) == null ? "application/json" : "image/png");
            else if (m.group(3) == null) send(ex, 200, "{\"tiles\":{}}", "application/json");
            else send(ex, 404, "", "text/plain");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        if (!"PUT".equals(ex.getRequestMethod()) || m.group(3) == null || !"0".equals(m.group(2))) {
            send(ex, 405, "{\"status\":\"error\",\"message\":\"only level-0 tiles can be uploaded\"}", "application/json");
        } else if (query == null || !query.matches("(.*&)?token=[^&]+(&.*)?")) {
            send(ex, 403, "{\"status\":\"error\",\"message\":\"token required\"}", "application/json");
        } else {
            BufferedImage up = ImageIO.read(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            if (up == null || up.getWidth() != N || up.getHeight() != N) {
                send(ex, 400, "{\"status\":\"error\",\"message\":\"not a 512x512 PNG\"}", "application/json");
                return;
            }
            store(m.group(1), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), up.getRGB(0, 0, N, N, null, 0, N));
            send(ex, 200, "{\"status\":\"ok\"}", "application/json");
        }
    }

    private synchronized void store(String dim, int rx, int rz, int[] px) throws IOException {
        long now = System.currentTimeMillis();
        int[] tile = read(dim, 0, rx, rz);
        for (int i = 0; i < px.length; i++) if ((px[i] >>> 24) != 0) tile[i] = px[i];
        write(dim, 0, rx, rz, tile, now);
        for (int level = 1; level <= MAX_LEVEL; level++) {
            int qx = Math.floorMod(rx, 2) * N / 2, qz = Math.floorMod(rz, 2) * N / 2;
            rx = Math.floorDiv(rx, 2);
            rz = Math.floorDiv(rz, 2);
            int[] parent = read(dim, level, rx, rz);
            for (int y = 0; y < N / 2; y++)
                for (int x = 0; x < N / 2; x++) {
                    int p = 0;
                    for (int i = 0; i < 4 && p == 0; i++) p = tile[(2 * y + i / 2) * N + 2 * x + i % 2];
                    parent[(qz + y) * N + qx + x] = p;
                }
            write(dim, level, rx, rz, parent, now);
            tile = parent;
        }
    }

    private int[] read(String dim, int level, int rx, int rz) throws IOException {
        Path f = root.resolve(dim + "/" + level + "/" + rx + "_" + rz + ".png");
        return Files.exists(f) ? ImageIO.read(f.toFile()).getRGB(0, 0, N, N, null, 0, N) : new int[N * N];
    }

    private void write(String dim, int level, int rx, int rz, int[] px, long now) throws IOException {
        Path dir = root.resolve(dim + "/" + level);
        Files.createDirectories(dir);
        BufferedImage img = new BufferedImage(N, N, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, N, N, px, 0, N);
        ImageIO.write(img, "png", dir.resolve(rx + "_" + rz + ".png").toFile());
        Path index = dir.resolve("index.json");
        JsonObject o = Files.exists(index) ? JsonParser.parseString(Files.readString(index)).getAsJsonObject() : new JsonObject();
        if (!o.has("tiles")) o.add("tiles", new JsonObject());
        o.getAsJsonObject("tiles").addProperty(rx + "_" + rz, now);
        Files.writeString(index, o.toString());
    }

    /** Writes the reply: {@code body} as {@code type} with this status. */
    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
