package cody.bgplus.client.media;

import cody.bgplus.client.community.CommunityClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The image-emote set: emote names (case-insensitive) mapped to image paths.
 * The set is persisted to {@code bgplus/image-emotes.json} and loaded from it
 * lazily on first use.
 */
@Environment(EnvType.CLIENT)
public final class ImageEmotes {
    private ImageEmotes() {}

    private static final Gson GSON = new Gson();
    private static final Map<String, String> MAP = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("image-emotes.json");
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a missing or broken file is never read again. Entries
        // parsed before an error stay in the map.
        loaded = true;
        try {
            Path p = file();
            if (Files.isRegularFile(p)) {
                JsonObject o = GSON.fromJson(Files.readString(p), JsonObject.class);
                // Keys are lowercased, so names differing only in case collapse to the last one
                // read.
                if (o != null) for (Map.Entry<String, JsonElement> e : o.entrySet())
                    MAP.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
            }
        } catch (Exception ignored) {}
    }

    /** Replace the emote set and persist it. Empty/null clears it. */
    public static void setAll(List<CommunityClient.ImageEmote> list) {
        // The file is loaded before clearing, so a later lazy load cannot merge old entries into
        // the new set.
        ensureLoaded();
        MAP.clear();
        if (list != null) for (CommunityClient.ImageEmote e : list) {
            // Entries with a null name or blank path are dropped. For duplicate names the last one
            // wins.
            if (e.name() == null || e.path() == null || e.path().isBlank()) continue;
            MAP.put(e.name().toLowerCase(Locale.ROOT), e.path());
        }
        save();
    }

    /** Path for an emote name, or null if it isn't in the set. */
    public static String path(String name) {
        ensureLoaded();
        return name == null ? null : MAP.get(name.toLowerCase(Locale.ROOT));
    }

    public static boolean has(String name) { return path(name) != null; }

    /** All emote names currently in the set (lowercase). */
    public static Set<String> names() { ensureLoaded(); return MAP.keySet(); }

    public static boolean isEmpty() { ensureLoaded(); return MAP.isEmpty(); }

    /**
     * Write errors are ignored, and the in-memory set stays as set.
     */
    private static synchronized void save() {
        try {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, String> e : MAP.entrySet()) o.addProperty(e.getKey(), e.getValue());
            Path p = file();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(o));
        } catch (Exception ignored) {}
    }
}
