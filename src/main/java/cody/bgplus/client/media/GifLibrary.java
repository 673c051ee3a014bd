/*
 * Keeps a name-to-GIF table that survives restarts, loaded lazily from a JSON file under the game
 * directory. Each public method first calls ensureLoaded, which reads the file at most once. Names
 * are lowercased on every read and write path, so lookups ignore case. put and remove change the
 * shared concurrent map and then rewrite the whole file through save.
 */
package cody.bgplus.client.media;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Gif library: persistent {@code name -> gif} keyed by lowercase name. Unlike the
 * {@link cody.bgplus.client.community.GifResolveClient} cache, entries here persist (stored in
 * {@code bgplus/gif-library.json} under the game directory).
 */
@Environment(EnvType.CLIENT)
public final class GifLibrary {
    private GifLibrary() {
    }

    @Environment(EnvType.CLIENT)
    public record Saved(String src, String path, int w, int h) {
    }

    private static final Gson GSON = new Gson();
    private static final Map<String, Saved> MAP = new ConcurrentHashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not read again and the
     * library starts empty.
     */
    private static volatile boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir()
                       .resolve("bgplus").resolve("gif-library.json");
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            Path p = file();
            if (!Files.isRegularFile(p)) {
                return;
            }
            JsonObject root = GSON.fromJson(Files.readString(p), JsonObject.class);
            // Gson gives null for empty file content, which leaves the map empty.
            if (root == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonObject v = entry.getValue().getAsJsonObject();
                // An entry that lacks path throws here and ends loading, keeping the entries
                // already read.
                MAP.put(entry.getKey().toLowerCase(Locale.ROOT), new Saved(
                        v.has("src") ? v.get("src").getAsString() : "",
                        v.get("path").getAsString(),
                        v.has("w") ? v.get("w").getAsInt() : 0,
                        v.has("h") ? v.get("h").getAsInt() : 0));
            }
        } catch (Exception ignored) {
        }
    }

    public static Saved get(String name) {
        ensureLoaded();
        // A null name returns null instead of throwing, so has(null) is false.
        return name == null ? null : MAP.get(name.toLowerCase(Locale.ROOT));
    }

    public static boolean has(String name) {
        return get(name) != null;
    }

    public static List<String> names() {
        ensureLoaded();
        // Returns a sorted, separate copy, so later puts or removes do not change the list.
        return new ArrayList<>(new TreeSet<>(MAP.keySet()));
    }

    public static void put(String name, String src, String path, int w, int h) {
        ensureLoaded();
        // A name already present is replaced, and every put rewrites the whole file. name must be
        // non-null.
        MAP.put(name.toLowerCase(Locale.ROOT), new Saved(src, path, w, h));
        save();
    }

    public static boolean remove(String name) {
        ensureLoaded();
        // Saves only when something was removed, so removing an unknown name leaves the file
        // untouched.
        boolean removed = MAP.remove(name.toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /**
     * Synchronized so concurrent saves do not interleave. If writing fails, the in-memory map
     * keeps the change but the file does not.
     */
    private static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Saved> entry : MAP.entrySet()) {
                JsonObject v = new JsonObject();
                v.addProperty("src", entry.getValue().src());
                v.addProperty("path", entry.getValue().path());
                v.addProperty("w", entry.getValue().w());
                v.addProperty("h", entry.getValue().h());
                root.add(entry.getKey(), v);
            }
            Path p = file();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(root));
        } catch (Exception ignored) {
        }
    }
}
