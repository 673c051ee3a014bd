/*
 * Keeps a client-side map from an exact block position in a dimension to a rune code string,
 * backed by a JSON file under the game directory. Reads and writes call load first if it has not
 * run yet, and every successful put rewrites the whole file from the in-memory map.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Per-dimension, per-block record of rune codes. Stored per altar BLOCK (exact position).
 *
 * Persisted to <gameDir>/bgplus/rune-altars.json : { "dim|x,y,z" : "code", ... }.
 */
@Environment(EnvType.CLIENT)
public final class AltarStore {

    private AltarStore() {
    }

    private static final Gson GSON = new Gson();

    private static final Map<String, String> CODES = new HashMap<>();
    private static boolean loaded = false;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/rune-altars.json");
    }

    /**
     * Builds "<dimension id>|x,y,z"; for example, position (10, 64, -3) ends in "|10,64,-3", and a
     * null dimension uses "?" as its id.
     */
    private static String key(class_5321<class_1937> dim, class_2338 pos) {
        return (dim == null ? "?" : dim.method_29177().toString())
                + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /** Load the persisted block→code map from disk (idempotent). */
    public static void load() {
        // Set before any I/O, so a missing or unreadable file is not retried on later calls.
        loaded = true;
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            Map<String, String> m = GSON.fromJson(Files.readString(f),
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            // Gson yields null for empty file content, in which case the current entries are kept.
            if (m != null) {
                // Clearing first makes a repeated load replace the map with the file's contents
                // instead of merging them.
                CODES.clear();
                CODES.putAll(m);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] rune-altars.json load failed: {}", e.getMessage());
        }
    }

    /** The recorded code for this exact block in this dimension, or "" if not yet set. */
    public static String codeFor(class_5321<class_1937> dim, class_2338 pos) {
        if (!loaded) load();
        // A null position returns "" without consulting the map; a null dimension is still looked
        // up under "?".
        if (pos == null) return "";
        return CODES.getOrDefault(key(dim, pos), "");
    }

    /**
     * Persist (or clear, if blank) the code for a specific block.
     */
    public static void put(class_5321<class_1937> dim, class_2338 pos, String code) {
        if (pos == null) return;
        if (!loaded) load();
        // A blank code removes the entry, so codeFor falls back to "".
        if (code == null || code.isBlank()) {
            CODES.remove(key(dim, pos));
        } else {
            CODES.put(key(dim, pos), code);
        }
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(CODES));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] rune-altars.json save failed: {}", e.getMessage());
        }
    }
}
