package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

/** Swaps an NPC's (trigger) skin for a pre-painted variant at render time. The trigger skin's texture hash
 *  is looked up in a user-made map; if present the painted PNG's texture is returned, otherwise nothing
 *  changes. There's no effect when the map is empty.
 *
 *  Map: {@code <game dir>/bgplus/npc-skins/skins.json} = { "<trigger hash>": "<png>" } or
 *  { "<trigger hash>": { "file": "<png>", "slim": true } }, paintings in the same folder. Each replacement
 *  is logged once. */
@Environment(EnvType.CLIENT)
public final class NpcSkinRegistry {
    private NpcSkinRegistry() {}

    @Environment(EnvType.CLIENT)
    private record Entry(String file, boolean slim) {}

    /**
     * These maps are filled in load and texture; replacement reads them without a lock, so it is
     * meant to run on the render thread.
     */
    private static final Map<String, Entry> BY_HASH = new HashMap<>();            // trigger hash -> {painted file, slim model}
    private static final Map<String, class_2960> TEX = new HashMap<>();           // painted file -> registered id
    private static final Map<String, class_8685> SKIN_CACHE = new HashMap<>();    // trigger hash -> replacement skin
    private static final Set<String> LOGGED = new HashSet<>();
    private static boolean loaded;

    /** The textures to use for a resolved trigger skin {@code orig}, or {@code null} when no mapping applies
     *  (leaving rendering untouched). Keyed by the last segment of the texture URL. */
    public static class_8685 replacement(class_8685 orig) {
        if (!loaded) load();
        // The check on whether the map is empty comes after load, so an empty or missing
        // skins.json costs one file check and no further work.
        if (BY_HASH.isEmpty() || orig == null || orig.comp_1911() == null) return null;
        String hash = tail(orig.comp_1911());
        Entry e = BY_HASH.get(hash);
        if (e == null) return null;
        // The cache is keyed by trigger hash, so every NPC wearing the same trigger skin shares
        // one replacement object.
        class_8685 cached = SKIN_CACHE.get(hash);
        if (cached != null) return cached;
        class_2960 tex = texture(e.file());
        // A missing or unreadable painting returns null without caching it, so the file is tried
        // again on the next render and the warning repeats.
        if (tex == null) return null;
        // Keep every other original field so only the body texture + model change; the model is forced by
        // the mapping's "slim" flag (defaults to classic when absent).
        class_8685 repl = new class_8685(tex, orig.comp_1911(), orig.comp_1627(), orig.comp_1628(),
                e.slim() ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123,
                orig.comp_1630());
        // The cached object keeps the fields of the first orig that hit this hash; later callers
        // with other fields still get those.
        SKIN_CACHE.put(hash, repl);
        // LOGGED makes the info line appear once per hash until the next reload.
        if (LOGGED.add(hash)) BlockgamePlus.LOGGER.info("[Blockgame+] NPC skin replaced: {} → {}", hash, e.file());
        return repl;
    }

    /** Drop the cache and re-read skins.json (call after baking/editing a mapping). Returns the mapping count. */
    public static synchronized int reload() {
        BY_HASH.clear();
        SKIN_CACHE.clear();
        TEX.clear();
        LOGGED.clear();
        // loaded is reset before load, since load returns early when it is already set.
        loaded = false;
        load();
        return BY_HASH.size();
    }

    private static synchronized void load() {
        if (loaded) return;
        // loaded is set before reading, so a missing or broken file is not read again on every
        // frame; only reload retries it.
        loaded = true;
        Path json = dir().resolve("skins.json");
        if (!Files.isRegularFile(json)) return;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(json));
            if (!parsed.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> en : parsed.getAsJsonObject().entrySet()) {
                // Keys are reduced to their last path segment, so full texture URLs and bare
                // hashes both match the lookup in replacement.
                String key = tail(en.getKey());
                JsonElement v = en.getValue();
                if (v.isJsonPrimitive()) {                       // plain "hash": "file" form (classic model)
                    BY_HASH.put(key, new Entry(v.getAsString(), false));
                } else if (v.isJsonObject()) {                   // richer form: { "file": ..., "slim": true }
                    JsonObject o = v.getAsJsonObject();
                    String file = o.has("file") ? o.get("file").getAsString() : null;
                    // A missing "slim" means the classic model; an object without "file" is
                    // skipped.
                    boolean slim = o.has("slim") && o.get("slim").getAsBoolean();
                    if (file != null) BY_HASH.put(key, new Entry(file, slim));
                }
            }
            BlockgamePlus.LOGGER.info("[Blockgame+] Loaded {} NPC skin mapping(s).", BY_HASH.size());
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] NPC skin mapping load failed: {}", t.toString());
        }
    }

    private static class_2960 texture(String file) {
        class_2960 cached = TEX.get(file);
        if (cached != null) return cached;
        Path path = dir().resolve(file);
        if (!Files.isRegularFile(path)) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] NPC skin file missing: bgplus/npc-skins/{}", file);
            return null;
        }
        try (InputStream in = Files.newInputStream(path)) {
            class_1011 img = class_1011.method_4309(in);
            class_1043 tex = new class_1043(img);
            // safe() maps a name to a valid identifier path, so two file names that differ only in
            // case or symbols share one id.
            class_2960 id = class_2960.method_60655("bgplus", "npc_skin/" + safe(file));
            class_310.method_1551().method_1531().method_4616(id, tex);
            TEX.put(file, id);
            return id;
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] NPC skin '{}' failed to load: {}", file, t.toString());
            return null;
        }
    }

    /** Last segment of a texture path (a full URL or a bare texture id). */
    private static String tail(String s) {
        // Null gives "", which never equals a real hash key.
        if (s == null) return "";
        int i = s.lastIndexOf('/');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    private static String safe(String s) { return s.replaceAll("[^a-zA-Z0-9._-]+", "_").toLowerCase(); }

    private static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("npc-skins");
    }
}
