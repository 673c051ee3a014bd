// Replaces the map server's gif resolver (GET /gif/resolve?url=&token= -> {path, w, h}): fetches the linked image and hosts it as PNG or GIF under a content-addressed path in the map root.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Mounted on {@code /gif/resolve}. The link is fetched (redirects followed); a GIF is kept as it
 * is, any other image the JDK reads is re-encoded as PNG, and an HTML gif page (Tenor, Giphy) is
 * followed once through its {@code og:image}. The file goes to {@code <root>/gifs/<sha-256>.gif|png},
 * which the map server's file serving hands out as {@code /gifs/...}. A blank token is refused.
 */
public final class GifResolveHandler implements HttpHandler {
    private static final Pattern OG_IMAGE = Pattern.compile(
            "<meta[^>]+(?:property|name)=[\"']og:image[\"'][^>]*content=[\"']([^\"']+)[\"']");

    private final Path root;
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

    public GifResolveHandler(Path root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Community.query(ex.getRequestURI().getRawQuery());
        String url = q.get("url"), token = q.get("token");
        int code;
        String body;
        if (!"GET".equals(ex.getRequestMethod())) {
            code = 405;
            body = "{\"error\":\"GET only\"}";
        } else if (token == null || token.isBlank()) {
            code = 401;
            body = "{\"error\":\"token required\"}";
        } else if (url == null || !url.matches("(?i)https?://.+")) {
            code = 400;
            body = "{\"error\":\"url required\"}";
        } else {
            try {
                body = resolve(url, true);
                code = 200;
            } catch (Exception e) {
                code = 422;
                body = "{\"error\":\"not an image\"}";
            }
        }
        MapTileStore.send(ex, code, body, "application/json");
    }

    private String resolve(String url, boolean mayFollowPage) throws Exception {
        HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "BlockgamePlus").timeout(Duration.ofSeconds(20)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
        byte[] data = r.body();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            Matcher m = OG_IMAGE.matcher(new String(data, StandardCharsets.UTF_8));
            if (!mayFollowPage || !m.find()) throw new IOException("not an image");
            return resolve(m.group(1).replace("&amp;", "&"), false);
        }
        boolean gif = data.length > 4 && new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8");
        byte[] stored = data;
        if (!gif) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            stored = png.toByteArray();
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stored));
        String path = "/gifs/" + hash + (gif ? ".gif" : ".png");
        Path file = root.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        if (!Files.exists(file)) Files.write(file, stored);
        return "{\"path\":\"" + path + "\",\"w\":" + img.getWidth() + ",\"h\":" + img.getHeight() + "}";
    }
}
