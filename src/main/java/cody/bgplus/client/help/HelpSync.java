package cody.bgplus.client.help;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public help "wiki": pull {@code /help/manifest} from the map server and
 * splice it over the bundled/disk help, plus register its media for display.
 * Always falls back to whatever local help already exists — a failed fetch never
 * blanks the help screen. Re-runs on each join (keeps in sync).
 */
@Environment(EnvType.CLIENT)
public final class HelpSync {
    private HelpSync() {}

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/Help");
    private static final Gson GSON = new Gson();
    /**
     * One daemon thread runs fetches one at a time in submission order, and it never keeps the JVM
     * alive on exit.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "bgplus-help-sync"); t.setDaemon(true); return t; });

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> fetchAsync());
    }

    /** Fetch once async; local-only when the help-server toggle is off, offline, or the server is unknown. */
    public static void fetchAsync() {
        ModConfig cfg = ModConfig.get();
        if (!cfg.helpServerEnabled || !NetGuard.online() || cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) {
            HelpMedia.setServer(false, null, Map.of()); // local-only; drop any stale server media
            return;
        }
        // The trimmed URL is captured once. It is both the manifest host and the media base handed
        // to HelpMedia, so a config edit mid-fetch cannot split them.
        final String base = cfg.mapServerUrl.trim();
        IO.submit(() -> fetch(base));
    }

    private static void fetch(String base) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/help/manifest").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            // Any non-200 answer returns before anything is applied, so the help already loaded
            // stays as it is.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally { conn.disconnect(); }

            // A malformed body or a non-object root throws into the catch below, leaving local
            // help untouched.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            List<HelpEntry> entries = root.has("entries")
                    ? GSON.fromJson(root.get("entries"), new TypeToken<List<HelpEntry>>() {}.getType())
                    : List.of();
            Map<String, Integer> media = new HashMap<>();
            if (root.has("media") && root.get("media").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("media").entrySet()) {
                    // A media value that is not an int is skipped on its own, without failing the
                    // whole sync.
                    try { media.put(e.getKey(), e.getValue().getAsInt()); } catch (Exception ignored) {}
                }
            }
            // Content and media are applied only after the whole manifest has parsed.
            HelpContent.applyServerEntries(entries);
            HelpMedia.setServer(true, base, media);
            LOG.info("help sync: {} entries, {} media from {}", entries.size(), media.size(), base);
        } catch (Exception e) {
            LOG.warn("help sync failed (using bundled/disk pages): {}", e.toString());
        }
    }
}
