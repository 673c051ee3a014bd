/*
 * Keeps a case-insensitive, in-memory cache of saved emotes, one JSON file per emote, and re-reads
 * the folder at most once per second while the cache is non-empty. The first scan in a process
 * writes the built-in emotes that have no file yet, then loads every .json file in filename order.
 * Reads go through ensure; save and remove change the cache and the disk and reset the scan timer
 * so the next read scans again. All access to the shared map goes through synchronized static
 * methods.
 */
package cody.bgplus.client.emote;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.Keyframe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** JSON-backed library of saved {@link Emote}s in {@code bgplus/emotes/}, one file per emote. Backs the
 *  emote wheel and survives restarts. Writes a couple of default emotes if their files are missing. */
@Environment(EnvType.CLIENT)
public final class EmoteLibrary {
    private EmoteLibrary() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are lower-cased ids; insertion order follows the sorted file listing, which gives all()
     * its order.
     */
    private static final Map<String, Emote> EMOTES = new LinkedHashMap<>();
    /**
     * A value of 0 forces the next ensure to scan again, whatever time has passed.
     */
    private static long lastScanMs = 0L;
    private static boolean seeded = false;

    private static Path dir() { return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("emotes"); }

    private static synchronized void ensure() {
        long now = System.currentTimeMillis();
        // An empty map always scans, so an empty or unreadable folder is listed on every call.
        if (!EMOTES.isEmpty() && now - lastScanMs < 1000) return;
        lastScanMs = now;
        try {
            Path d = dir();
            // Seeding happens before the listing, so the default files are picked up in the same
            // scan.
            if (!seeded) { seeded = true; Files.createDirectories(d); seedDefaults(d); }
            // The map is cleared before listing so deleted files drop out; if listing throws, the
            // map stays empty until the next call.
            EMOTES.clear();
            if (Files.isDirectory(d)) {
                try (Stream<Path> s = Files.list(d)) {
                    // Sorting whole paths within one folder sorts by filename; the suffix match
                    // ignores case.
                    s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json")).sorted()
                     .forEach(EmoteLibrary::loadOne);
                }
            }
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] emote library load failed: {}", t.toString());
        }
    }

    private static void loadOne(Path p) {
        try {
            Emote e = GSON.fromJson(Files.readString(p), Emote.class);
            // The key comes from the id inside the JSON, not from the filename; files without an
            // id are skipped.
            if (e == null || e.id == null || e.id.isBlank()) return;
            // Backfilled so callers can use opts and clip without null checks.
            if (e.opts == null) e.opts = new EmoteOptions();
            if (e.clip == null) e.clip = new DialogueAnimation();
            // Keyed lower-cased, the way get looks ids up.
            EMOTES.put(e.id.toLowerCase(), e);
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] emote '{}' load failed: {}", p.getFileName(), t.toString());
        }
    }

    /** All emotes in filename order. */
    public static synchronized List<Emote> all() { ensure(); return new ArrayList<>(EMOTES.values()); }

    /**
     * Lookups ignore case because keys are stored lower-cased.
     */
    public static synchronized Emote get(String id) { if (id == null) return null; ensure(); return EMOTES.get(id.toLowerCase()); }

    /** Save/overwrite an emote as its own file. */
    public static synchronized void save(Emote e) {
        if (e == null || e.id == null || e.id.isBlank()) return;
        // This changes the caller's object; for example "My Wave!" becomes "my_wave_", already
        // lower-case to match the map keys.
        e.id = sanitizeId(e.id);
        EMOTES.put(e.id, e);
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve(e.id + ".json"), GSON.toJson(e));
            // If the write fails, the timer is not reset, but the in-memory entry from the put
            // above remains.
            lastScanMs = 0; // force a re-scan so ordering/contents stay fresh
        } catch (Throwable t) { BlockgamePlus.LOGGER.warn("[Blockgame+] emote save failed: {}", t.toString()); }
    }

    public static synchronized void remove(String id) {
        if (id == null) return;
        // Only lower-cased, not sanitized, so the id must equal the saved file's base name to
        // delete it.
        id = id.toLowerCase();
        EMOTES.remove(id);
        try { Files.deleteIfExists(dir().resolve(id + ".json")); lastScanMs = 0; }
        catch (Throwable t) { BlockgamePlus.LOGGER.warn("[Blockgame+] emote remove failed: {}", t.toString()); }
    }

    /** Safe filesystem id from a name. */
    public static String sanitizeId(String raw) {
        String s = raw == null ? "" : raw.trim().toLowerCase().replaceAll("[^a-z0-9_]+", "_");
        // Names with no allowed characters all map to "emote" and overwrite each other on save.
        return s.isBlank() ? "emote" : s;
    }

    /** Write the built-in emotes if their files are missing. */
    private static void seedDefaults(Path d) {
        seedIfAbsent(d, buildThink());
        seedIfAbsent(d, buildWave());
    }

    private static void seedIfAbsent(Path d, Emote e) {
        try {
            Path f = d.resolve(e.id + ".json");
            // Existing files are never overwritten, so user edits to a default survive; a deleted
            // default comes back on the next first scan.
            if (!Files.exists(f)) Files.writeString(f, GSON.toJson(e));
        } catch (Throwable t) { BlockgamePlus.LOGGER.warn("[Blockgame+] seed emote '{}' failed: {}", e.id, t.toString()); }
    }

    /** "Think" — a held hand-to-chin pose (head cocked, arm raised to the face). Looping until you move. */
    private static Emote buildThink() {
        DialoguePose p = new DialoguePose();
        p.bodyYaw = 45f;
        p.j("head")[0] = -0.3f;
        p.j("leftArm")[0] = -1.35f; p.j("leftArm")[2] = 0.3f;
        p.j("leftForearm")[0] = -1.85f;
        p.j("rightArm")[0] = -0.55f; p.j("rightArm")[2] = -0.3f;
        p.j("rightForearm")[0] = -1.3f;
        DialogueAnimation a = DialogueAnimation.ofPose(p);
        // Looping is set both on the clip and in the options.
        a.loop = true;
        Emote e = new Emote("think", "Think", a, new EmoteOptions());
        e.opts.loop = EmoteOptions.LoopMode.LOOP;
        e.opts.cancelOnMove = true;
        e.opts.blendOutMs = 200f;
        return e;
    }

    /** "Wave" — a two-keyframe back-and-forth forearm wave. Looping until you get hurt. */
    private static Emote buildWave() {
        DialogueAnimation a = new DialogueAnimation();
        a.duration = 0.9f; a.loop = true;
        a.keyframes.add(new Keyframe(0.00f, wavePose(+0.35f)));
        // The second keyframe sits at half the 0.9 duration and flips only the forearm value from
        // +0.35 to -0.35.
        a.keyframes.add(new Keyframe(0.45f, wavePose(-0.35f)));
        Emote e = new Emote("wave", "Wave", a, new EmoteOptions());
        e.opts.loop = EmoteOptions.LoopMode.LOOP;
        e.opts.cancelOnMove = false;
        e.opts.cancelOnDamage = true;
        e.opts.blendOutMs = 150f;
        return e;
    }

    /**
     * The two wave keyframes differ only in the right forearm's third value.
     */
    private static DialoguePose wavePose(float forearmZ) {
        DialoguePose p = new DialoguePose();
        p.j("head")[0] = -0.05f; p.j("head")[2] = -0.12f;
        p.j("body")[2] = -0.05f;
        p.j("rightArm")[0] = -0.15f; p.j("rightArm")[2] = 2.15f;       // raised up
        p.j("rightForearm")[0] = -0.25f; p.j("rightForearm")[2] = forearmZ;
        p.j("leftArm")[2] = -0.08f;
        return p;
    }
}
