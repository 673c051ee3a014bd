/*
 * Keeps emotion-keyed puppet poses in a lazily loaded static map backed by a JSON file under the
 * game directory. The first get, save or reload reads the file, and each save writes the whole map
 * back. Load and write failures are only logged, and a failed write still leaves the change in
 * memory.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-emotion 3D puppet poses. Stored under the game directory in
 * {@code bgplus/dialogue/poses.json} as {@code { "HAPPY": pose, ... }}.
 */
@Environment(EnvType.CLIENT)
public final class DialoguePoses {
    private DialoguePoses() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, DialoguePose>>() {}.getType();

    /**
     * Null until ensure runs; keys are Emotion names such as "HAPPY".
     */
    private static Map<String, DialoguePose> poses;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("poses.json");
    }

    private static synchronized void ensure() {
        if (poses != null) return;
        // Set before reading so that a missing, unreadable or malformed file still leaves an empty
        // map and later calls skip the load.
        poses = new HashMap<>();
        try {
            Path f = file();
            if (Files.isRegularFile(f)) {
                Map<String, DialoguePose> loaded = GSON.fromJson(Files.readString(f), MAP_TYPE);
                // Gson yields null for an empty file, which would otherwise leave poses null.
                if (loaded != null) poses = loaded;
            }
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue poses load failed: {}", t.toString());
        }
    }

    /** The saved pose for this emotion, or null if none is authored yet. */
    public static DialoguePose get(Emotion emo) { ensure(); return poses.get(emo.name()); }

    /** Saves (overwrites) the pose for this emotion. */
    public static synchronized void save(Emotion emo, DialoguePose pose) {
        ensure();
        poses.put(emo.name(), pose);
        try {
            Files.createDirectories(file().getParent());
            // Rewrites every emotion's pose, not just the one saved.
            Files.writeString(file(), GSON.toJson(poses));
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue poses save failed: {}", t.toString());
        }
    }

    /** Forces a re-read from disk. */
    public static synchronized void reload() { poses = null; ensure(); }
}
