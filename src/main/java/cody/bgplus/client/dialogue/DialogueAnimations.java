package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists dialogue animations to {@code <gameDir>/bgplus/dialogue/animations.json} — a named map of
 * {@link DialogueAnimation} timelines. Keyed by name so several animations can live in one file; the
 * per-{@link Emotion} defaults are stored here under the emotion's name.
 */
@Environment(EnvType.CLIENT)
public final class DialogueAnimations {
    private DialogueAnimations() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, DialogueAnimation>>() {}.getType();

    /**
     * Stays null until first use. ensure() assigns an empty map before reading, so a failed read
     * leaves an empty, usable map.
     */
    private static Map<String, DialogueAnimation> anims;

    /** True when the file exists but could not be read; the file is then not overwritten. */
    private static boolean loadFailed;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("animations.json");
    }

    private static synchronized void ensure() {
        if (anims != null) return;
        anims = new HashMap<>();
        loadFailed = false;
        try {
            Path f = file();
            if (Files.isRegularFile(f)) {
                Map<String, DialogueAnimation> m = GSON.fromJson(Files.readString(f), MAP_TYPE);
                // An empty or "null" file yields null from Gson. In that case the empty map is
                // kept.
                if (m != null) anims = m;
            }
        } catch (Throwable t) {
            loadFailed = true;
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue animations load failed: {}", t.toString());
        }
    }

    /** The default animation for an emotion, or null if none is set. */
    public static DialogueAnimation get(Emotion emo) { return get(emo.name()); }
    public static void save(Emotion emo, DialogueAnimation anim) { save(emo.name(), anim); }

    /** The animation stored under {@code key}, or null. */
    public static DialogueAnimation get(String key) { ensure(); return anims.get(key); }

    public static synchronized void save(String key, DialogueAnimation anim) {
        // The map is updated before writing, so a failed write keeps the change in memory until
        // reload().
        ensure(); anims.put(key, anim);
        if (loadFailed) return;
        try {
            Files.createDirectories(file().getParent());
            // Rewrites the whole map every time. There is no partial update.
            Files.writeString(file(), GSON.toJson(anims));
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue animations save failed: {}", t.toString());
        }
    }

    /**
     * Returns a copy, so callers can iterate while save() or remove() changes the map.
     */
    public static Set<String> names() { ensure(); return new HashSet<>(anims.keySet()); }

    public static synchronized void remove(String key) {
        // Nothing is written when the key was absent.
        ensure(); if (anims.remove(key) == null) return;
        if (loadFailed) return;
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(anims));
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue animations remove failed: {}", t.toString());
        }
    }

    /** Forces a re-read from disk. */
    public static synchronized void reload() { anims = null; ensure(); }
}
