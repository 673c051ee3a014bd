package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Dialogue skin resolution. A speaker's skin comes from one of two sources:
 * a file dropped in {@code <game>/bgplus/dialogue/skins/}, or a URL fetched
 * in the background. Resolved textures are cached in memory by source, so a
 * URL is fetched at most once per session.
 */
@Environment(EnvType.CLIENT)
public final class DialogueSkins {

    private DialogueSkins() {
    }

    /**
     * Only accessed on the game thread: resolve is called during rendering, and the download's put
     * goes through execute.
     */
    private static final Map<String, class_2960> CACHE = new HashMap<>();

    /**
     * Resolve a speaker's skin as a usable texture identifier. Resolution
     * strategy:
     *   1. explicit {@code file} (read from {@code skins/}) — preferred.
     *   2. {@code url} — returns the player's own skin as a placeholder and
     *      starts a background fetch whose result replaces it on a later call.
     *   3. no source — falls back to the player's own skin.
     */
    public static class_2960 resolve(Conversation.SkinRef ref) {
        if (ref == null) return playerFallback();
        String key = key(ref);
        // A URL placeholder is cached too, so later calls return the fallback without fetching
        // again until the download replaces the entry.
        class_2960 cached = CACHE.get(key);
        if (cached != null) return cached;

        // A file that is missing or fails to load falls through to the url, which is cached under
        // the same "f:" key.
        if (ref.file != null && !ref.file.isBlank()) {
            class_2960 rl = loadFile(ref.file, key);
            if (rl != null) {
                CACHE.put(key, rl);
                return rl;
            }
        }
        if (ref.url != null && !ref.url.isBlank()) {
            class_2960 placeholder = playerFallback();
            CACHE.put(key, placeholder);
            downloadAsync(ref.url, key);
            return placeholder;
        }
        // Not cached, so the fallback follows whichever player is current.
        return playerFallback();
    }

    private static class_2960 loadFile(String file, String key) {
        Path path = skinsDir().resolve(file);
        // Returns null silently for a missing file; only read or decode errors are logged.
        if (!Files.isRegularFile(path)) return null;
        try (InputStream in = Files.newInputStream(path)) {
            return register(class_1011.method_4309(in), key);
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue skin '{}' failed to load: {}", file, t.toString());
            return null;
        }
    }

    private static void downloadAsync(String url, String key) {
        Thread th = new Thread(() -> {
            try {
                HttpClient client = HttpClient.newHttpClient();
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "BlockgamePlus")
                        .GET().build();
                HttpResponse<byte[]> resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
                // Any non-200 status, redirects included, keeps the placeholder with no log.
                if (resp.statusCode() != 200) return;
                byte[] bytes = resp.body();
                // Texture registration must hop to the game thread.
                class_310.method_1551().execute(() -> {
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        class_2960 rl = register(class_1011.method_4309(in), key);
                        if (rl != null) CACHE.put(key, rl);
                    } catch (Throwable ignored) {
                    }
                });
            } catch (Throwable t) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue skin URL failed: {}", t.toString());
            }
        }, "bgplus-dialogue-skin-dl");
        // Daemon thread, so a hung request does not block the game from shutting down.
        th.setDaemon(true);
        th.start();
    }

    private static class_2960 register(class_1011 img, String key) {
        class_310 mc = class_310.method_1551();
        class_1043 tex = new class_1043(img);
        // The id comes from the cache key made safe, so the same source always reuses its texture
        // id and registering again replaces the older texture.
        class_2960 id = class_2960.method_60655("bgplus", "dialogue_skin/" + safe(key));
        mc.method_1531().method_4616(id, tex);
        return id;
    }

    /** The player's own skin, or vanilla Steve when no player is loaded. */
    private static class_2960 playerFallback() {
        class_310 mc = class_310.method_1551();
        // Uses the skin texture the local player is currently shown with.
        if (mc.field_1724 != null) return mc.field_1724.method_52814().comp_1626();
        return class_2960.method_60656("textures/entity/player/wide/steve.png");
    }

    private static String key(Conversation.SkinRef ref) {
        // The prefix keeps a file and a url with the same text from sharing a cache entry; the
        // order matches the order resolve tries sources in.
        if (ref.file != null && !ref.file.isBlank()) return "f:" + ref.file;
        if (ref.url != null && !ref.url.isBlank()) return "u:" + ref.url;
        if (ref.user != null && !ref.user.isBlank()) return "n:" + ref.user;
        return "default";
    }

    private static String safe(String s) {
        return s.replaceAll("[^a-zA-Z0-9._-]+", "_").toLowerCase();
    }

    private static Path skinsDir() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("bgplus").resolve("dialogue").resolve("skins");
    }
}
