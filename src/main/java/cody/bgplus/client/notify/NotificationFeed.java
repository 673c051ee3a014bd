package cody.bgplus.client.notify;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "What's New" feed and update check: {@code /news/feed.json} from the team (map) server on
 * join. A newer listed version shows one chat banner per version. With the feed off, only the
 * bundled changelog is shown and no version is checked.
 */
@Environment(EnvType.CLIENT)
public final class NotificationFeed {
    private NotificationFeed() {}

    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public String version, title;
        /**
         * Filled by Gson. An entry without "lines" keeps this empty list, so the screen can always
         * iterate it.
         */
        public List<String> lines = List.of();
    }

    @Environment(EnvType.CLIENT)
    static final class Feed {
        String latestVersion;
        List<Entry> entries = List.of();
    }

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/News");
    private static final Gson GSON = new Gson();
    /**
     * One daemon thread runs fetches one at a time, off the client thread, and never keeps the
     * game from exiting.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "bgplus-news"); t.setDaemon(true); return t; });
    /**
     * Loaded once at class init.
     */
    private static final Feed BUNDLED = loadBundled();
    /** The last feed fetched this session; null until one arrives (or while the feed is off). */
    private static volatile Feed feed = null;

    public static void register() {
        // Config is re-checked on every join. With the feed off, offline or without a URL, the
        // last feed is dropped, so only the bundled changelog shows.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.notificationsEnabled || !NetGuard.online() || cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) {
                feed = null;
                return;
            }
            String base = cfg.mapServerUrl.trim();
            // The request runs on the IO thread so a slow server never stalls joining.
            IO.submit(() -> fetch(base));
        });
    }

    private static void fetch(String base) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(base + "/news/feed.json").toURL().openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            // A non-200 answer is dropped quietly and the earlier feed is kept.
            if (c.getResponseCode() != 200) { c.disconnect(); return; }
            Feed f;
            try (InputStream in = c.getInputStream()) {
                f = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Feed.class);
            } finally { c.disconnect(); }
            // An empty body parses to null. The previous feed stays.
            if (f == null) return;
            // The feed is published and the banner raised on the client thread, which owns config
            // and chat.
            class_310.method_1551().execute(() -> { feed = f; banner(); });
        } catch (Exception e) {
            // A timeout, bad URL or bad JSON only logs. The screen falls back to the bundled
            // entries.
            LOG.warn("news feed failed (bundled changelog only): {}", e.toString());
        }
    }

    /** Client thread: one banner per newer version, remembered in the config. */
    private static void banner() {
        ModConfig cfg = ModConfig.get();
        String latest = latestVersion();
        // The banner shows only for a newer version not yet announced. The stored version stops
        // rejoins from repeating it.
        if (!updateAvailable() || latest.equals(cfg.lastSeenNotificationVersion)) return;
        cfg.lastSeenNotificationVersion = latest;
        // This is saved at once so the seen version survives a restart.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        class_310 mc = class_310.method_1551();
        // With no player present the version is still marked seen, so that banner is skipped for
        // good.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                "§b[Blockgame+] §eUpdate available: v" + latest + " §7- see §f/bgplus news"), false);
    }

    public static String currentVersion() {
        // When the mod container is not found this is "0", so any listed version counts as newer.
        return FabricLoader.getInstance().getModContainer("bgplus")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    /** The feed's latest version; the current one until a feed arrives. */
    public static String latestVersion() {
        Feed f = feed;
        // A blank latestVersion falls back to the current one, which means no update.
        return f != null && f.latestVersion != null && !f.latestVersion.isBlank() ? f.latestVersion : currentVersion();
    }

    public static boolean updateAvailable() {
        return compare(latestVersion(), currentVersion()) > 0;
    }

    /** Changelog entries: the feed's when it has some, else the bundled ones. */
    public static List<Entry> entries() {
        Feed f = feed;
        // An empty entries list in the feed also falls back to the bundled changelog.
        return f != null && f.entries != null && !f.entries.isEmpty() ? f.entries : BUNDLED.entries;
    }

    /** Compares dotted versions by their numeric parts; a missing part counts as 0. */
    private static int compare(String a, String b) {
        // "1.10" vs "1.9": 10 > 9, so 1.10 is newer. "1.2" vs "1.2.0" compare equal.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // This keeps the first digit run after leading non-digits: "3-beta" → 3, "rc2" → 2, "x" →
        // "" → 0.
        String digits = parts[i].replaceAll("^\\D*(\\d*).*$", "$1");
        // A digit run too large for an int also counts as 0.
        try { return digits.isEmpty() ? 0 : Integer.parseInt(digits); } catch (NumberFormatException e) { return 0; }
    }

    private static Feed loadBundled() {
        // A missing resource makes the reader throw. The catch then gives an empty Feed, so
        // BUNDLED is never null.
        try (InputStream in = NotificationFeed.class.getResourceAsStream("/assets/bgplus/news/changelog.json")) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Feed.class);
        } catch (Exception e) {
            return new Feed();
        }
    }
}
