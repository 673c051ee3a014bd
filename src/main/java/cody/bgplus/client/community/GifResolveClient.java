package cody.bgplus.client.community;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Turns an image/gif link into an image hosted by the map server
 * ({@code GET {mapServerUrl}/gif/resolve?url=&token=} -> {@code {path, w, h}}),
 * and keeps a session cache of resolved gifs under short ids that the chat
 * chips carry (a {@code word()} argument of {@code /bgplus gif savetoken}).
 */
@Environment(EnvType.CLIENT)
public final class GifResolveClient {

    private GifResolveClient() {}

    /** A hosted image: its map-server path and pixel size. */
    @Environment(EnvType.CLIENT)
    public record Result(String path, int w, int h) {}

    /** One cached gif: its source link, and the result once resolved (or failed). */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public volatile String src;
        public volatile Result result;
        public volatile boolean failed;
    }

    private static final Gson GSON = new Gson();
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    /** Source link (or "=" + hosted path) -> id, so one link is resolved once. */
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** Resolves {@code url}; the callback runs off-thread with the result, or null on any failure. */
    public static void resolveAsync(String base, String token, String url, Consumer<Result> cb) {
        // Blank inputs answer at once with null, on the caller's thread.
        if (base == null || base.isBlank() || token == null || token.isBlank() || url == null || url.isBlank()) {
            cb.accept(null);
            return;
        }
        Thread t = new Thread(() -> {
            Result r = null;
            try {
                // Both values are URL-encoded so a '&' or '=' inside them cannot split the query.
                JsonObject o = GSON.fromJson(CommunityClient.getJson(base.trim() + "/gif/resolve?url="
                        + URLEncoder.encode(url, StandardCharsets.UTF_8)
                        + "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)), JsonObject.class);
                // A reply without a non-blank path counts as a failure.
                if (o != null && o.has("path") && !o.get("path").getAsString().isBlank()) {
                    r = new Result(o.get("path").getAsString(),
                            o.has("w") ? o.get("w").getAsInt() : 0, o.has("h") ? o.get("h").getAsInt() : 0);
                }
            } catch (Exception ignored) {
                // Offline, refused or not an image: the callback gets null.
            }
            // Runs on the resolver thread, so callbacks must not touch client state directly.
            cb.accept(r);
        }, "bgplus-gif-resolve");
        // Daemon, so a hanging request does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** The cached gif for a chip id; null if unknown. */
    public static Entry entry(String id) {
        return id == null ? null : ENTRIES.get(id);
    }

    /** Id for a chat link, resolving it in the background the first time it is seen. */
    public static String ensure(String base, String token, String url) {
        // computeIfAbsent gives one id per link, and concurrent first sightings start only one
        // resolve. A failed link stays failed for the session and is never retried.
        return IDS.computeIfAbsent(url, u -> {
            Entry e = new Entry();
            e.src = u;
            String id = newId(e);
            // The entry is published before it resolves. Readers see only src until result or
            // failed is set.
            resolveAsync(base, token, u, r -> {
                if (r == null) e.failed = true;
                else e.result = r;
            });
            return id;
        });
    }

    /** Id for an already hosted image (relayed gifs, image emotes). */
    public static String registerResolved(String path, int w, int h) {
        // The "=" prefix keeps hosted paths apart from chat links in the shared map.
        return IDS.computeIfAbsent("=" + path, k -> {
            Entry e = new Entry();
            e.src = path;
            // Already resolved, so no request is made. A later call with another size keeps the
            // first size.
            e.result = new Result(path, w, h);
            return newId(e);
        });
    }

    private static String newId(Entry e) {
        // Ids run g1, g2, and so on, restarting with each launch.
        String id = "g" + NEXT_ID.incrementAndGet();
        ENTRIES.put(id, e);
        return id;
    }
}
