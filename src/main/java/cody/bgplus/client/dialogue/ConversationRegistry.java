package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Loads {@link Conversation}s — bundled (shipped under {@code /assets/bgplus/.../conversations/}, listed by {@code index.json}) plus user JSON at
 * {@code <gameDir>/bgplus/dialogue/conversations/}. A conversation applies to an actor by Mojang skin hash and/or plain name; the registry indexes
 * both. Ship a conversation by dropping a file alongside the others and adding its name to the bundled index.
 */
@Environment(EnvType.CLIENT)
public final class ConversationRegistry {
    private ConversationRegistry() {}

    /**
     * Compact reader for the bundled index and for parsing conversation files; output formatting
     * does not matter here.
     */
    private static final Gson GSON = new Gson();
    /**
     * Used only for saved files, so they stay human-editable and keep characters such as '<', '>'
     * and '=' unescaped.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Keyed by the part after the last '/', so a full texture URL and a bare hash index to the
     * same entry. A later conversation with the same key replaces the earlier one.
     */
    private static final Map<String, Conversation> BY_HASH = new HashMap<>();
    /**
     * Keyed by norm(name), with § formatting codes stripped, trimmed and lowercased, so "§aMayor "
     * and "mayor" share an entry.
     */
    private static final Map<String, Conversation> BY_NAME = new HashMap<>();
    /** Every registered conversation (insertion order) — the list the per-entity match and id lookups iterate. */
    private static final List<Conversation> ALL = new ArrayList<>();
    /**
     * Set before loading begins, so a register call that re-entered ensure() would return
     * immediately instead of recursing.
     */
    private static boolean loaded;

    private static synchronized void ensure() {
        if (loaded) return;
        loaded = true;
        // Built-in fallback first so user/bundled files can override ids.
        register(DialogueManager.demoMayor());
        loadBundled();
        loadJsonDir();
    }

    /** Drops all conversations and reloads them. Returns the combined size of the hash and name indexes. */
    public static synchronized int reload() {
        // BY_ID must be cleared too. Otherwise a stale entry would make register() remove a
        // conversation from the freshly cleared ALL.
        BY_HASH.clear(); BY_NAME.clear(); BY_ID.clear(); ALL.clear(); loaded = false; ensure();
        // Counts index keys, not conversations. A conversation with both a name and a hash counts
        // twice, and one with only an id counts zero.
        return BY_HASH.size() + BY_NAME.size();
    }

    /**
     * Holds only conversations with a non-blank id. Id-less conversations are never deduplicated
     * and can appear in ALL more than once.
     */
    private static final Map<String, Conversation> BY_ID = new HashMap<>();

    private static void register(Conversation c) {
        // Without a trigger a conversation can never match, so it is dropped entirely and never
        // gets an id.
        if (c == null || c.trigger == null) return;
        if (c.id != null && !c.id.isBlank()) {
            Conversation prev = BY_ID.put(c.id, c);
            // The replaced conversation's hash and name keys stay in BY_HASH and BY_NAME unless
            // the new one overwrites those same keys.
            if (prev != null) ALL.remove(prev);   // replace an earlier entry with the same id
        }
        ALL.add(c);
        // Registration order is demo, then bundled, then user files. The last file to claim a key
        // wins that key.
        if (c.trigger.skinHash != null && !c.trigger.skinHash.isBlank()) BY_HASH.put(tail(c.trigger.skinHash), c);
        if (c.trigger.name != null && !c.trigger.name.isBlank()) BY_NAME.put(norm(c.trigger.name), c);
    }

    /** Bundled conversations from {@code /assets/bgplus/dialogue/conversations/}, listed in its {@code index.json}. */
    private static void loadBundled() {
        final String base = "/assets/bgplus/dialogue/conversations/";
        String[] files;
        try (InputStream idx = ConversationRegistry.class.getResourceAsStream(base + "index.json")) {
            // An absent index means nothing is bundled, which is not an error.
            if (idx == null) return;
            files = GSON.fromJson(new InputStreamReader(idx, StandardCharsets.UTF_8), String[].class);
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] bundled conversation index read failed: {}", t.toString());
            return;
        }
        if (files == null) return;
        // A listed file that is missing is skipped quietly, while a malformed one is logged.
        // Either way, the remaining files still load.
        for (String f : files) {
            try (InputStream in = ConversationRegistry.class.getResourceAsStream(base + f)) {
                if (in == null) continue;
                Conversation c = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Conversation.class);
                if (c != null) register(c);
            } catch (Throwable t) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] bundled conversation '{}' failed to load: {}", f, t.toString());
            }
        }
    }

    private static void loadJsonDir() {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("conversations");
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted by path so override order among user files is deterministic, with
            // alphabetically later files winning duplicate ids. The extension check is
            // case-insensitive.
            files.filter(p -> p.toString().toLowerCase().endsWith(".json")).sorted().forEach(p -> {
                try {
                    Conversation c = GSON.fromJson(Files.readString(p), Conversation.class);
                    if (c != null) register(c);
                } catch (Throwable t) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] conversation '{}' failed to load: {}", p.getFileName(), t.toString());
                }
            });
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] conversations dir read failed: {}", t.toString());
        }
    }

    /**
     * The conversation for a target entity — the same matching path for players and mobs. Walks {@link #ALL} (bundled + user
     * files + the demo) and returns the most-specific match against the entity's current name / skin-hash. A conversation with a
     * {@code skinHash} trigger and no {@code entityNpc} flag is a player conversation and never fires on a mob; an
     * {@code entityNpc} conversation never fires on a player.
     */
    public static Conversation forEntity(class_1297 e) {
        ensure();
        if (e == null) return null;
        String name = npcName(e);
        boolean isPlayer = e instanceof class_742;
        String hash = null;
        if (e instanceof class_742 player) {
            // The skin URL is reduced to its last path segment, matching how triggers are keyed.
            // Any failure leaves hash null, so only name matching applies.
            try { String url = player.method_52814().comp_1911(); if (url != null) hash = tail(url); } catch (Throwable ignored) {}
        }
        // Starts at 0 so a conversation that scores 0 never wins. A ties goes to the earlier entry
        // in ALL.
        Conversation best = null; int bestScore = 0;
        for (Conversation c : ALL) {
            int s = matchScore(c, name, hash, isPlayer);
            if (s > bestScore) { bestScore = s; best = c; }
        }
        return best;
    }

    /** 0 = no match; else name-hit weighted 2 + hash-hit weighted 1 (most-specific wins). Never matches a player conversation onto a mob. */
    private static int matchScore(Conversation c, String name, String hash, boolean isPlayer) {
        if (c == null || c.trigger == null) return 0;
        final String tn = c.trigger.name, th = c.trigger.skinHash;
        // A hash trigger without entityNpc marks a player conversation, because only players have
        // a skin hash here.
        final boolean convoIsPlayer = !c.entityNpc && th != null && !th.isBlank();
        // Identity fence: never fire a player conversation on a mob, nor a mob conversation on a player.
        if (c.entityNpc && isPlayer) return 0;
        if (convoIsPlayer && !isPlayer) return 0;
        boolean hasName = tn != null && !tn.isBlank(), hasHash = th != null && !th.isBlank();
        boolean nameKnown = name != null && !name.isBlank(), hashKnown = hash != null && !hash.isBlank();
        boolean nameMatch = hasName && nameKnown && norm(tn).equals(norm(name));
        boolean hashMatch = hasHash && hashKnown && tail(th).equalsIgnoreCase(hash);
        // A trigger only fails on a known mismatch. An unknown name or hash is neutral. So a
        // name+hash trigger scores 2 on the name alone, and a hash-only trigger scores 0 against a
        // mob.
        if (hasName && nameKnown && !nameMatch) return 0;   // conflicting name
        if (hasHash && hashKnown && !hashMatch) return 0;   // conflicting hash
        // Name 2 + hash 1 gives 3 for both. Name beats hash, so a name-only hit (2) outranks a
        // hash-only hit (1).
        return (nameMatch ? 2 : 0) + (hashMatch ? 1 : 0);
    }

    /** Most-specific conversation match by raw capture identity (name + skin hash + kind) — the same scoring
     *  {@link #forEntity} uses, so both resolve identically. Returns null if none. */
    public static Conversation forCapture(String name, String hash, boolean isPlayer) {
        ensure();
        Conversation best = null; int bestScore = 0;
        for (Conversation c : ALL) {
            int s = matchScore(c, name, hash, isPlayer);
            if (s > bestScore) { bestScore = s; best = c; }
        }
        return best;
    }

    /** A unique conversation id derived from {@code name}: sanitized, lowercased, and number-suffixed if taken. */
    public static String uniqueId(String name) {
        ensure();
        // "§6Old Man!" becomes "old_man": codes are stripped, lowercased, runs of other characters
        // become "_", and leading and trailing "_" are trimmed.
        String base = (name == null ? "" : name).replaceAll("§.", "").trim().toLowerCase()
                .replaceAll("[^a-z0-9._-]+", "_").replaceAll("^_+|_+$", "");
        if (base.isBlank()) base = "npc";
        Set<String> taken = new HashSet<>();
        // Compared lowercased, so an existing id "Old_Man" also blocks "old_man".
        for (Conversation c : ALL) if (c.id != null) taken.add(c.id.toLowerCase());
        if (!taken.contains(base)) return base;
        // Tries base_2 through base_999. Only after that does it fall back to a timestamp suffix.
        for (int i = 2; i < 1000; i++) { String cand = base + "_" + i; if (!taken.contains(cand)) return cand; }
        return base + "_" + System.currentTimeMillis();
    }

    /** The name to match a target by: its own custom name if set, else the name of the nearest named entity standing
     *  over it (within 1.5 blocks horizontally and 4 vertically), such as an overhead nameplate. */
    private static String npcName(class_1297 e) {
        if (e.method_16914() && e.method_5797() != null) return e.method_5797().getString();
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return null;
        // Starting at 1.5 means only entities strictly closer than 1.5 blocks horizontally are
        // considered. Each hit tightens the bound to the nearest so far.
        class_1297 best = null; double bestXz = 1.5;
        for (class_1297 o : world.method_18112()) {
            if (o == e || !o.method_16914() || o.method_5797() == null) continue;
            double xz = Math.hypot(o.method_23317() - e.method_23317(), o.method_23321() - e.method_23321());
            if (xz >= bestXz || Math.abs(o.method_23318() - e.method_23318()) > 4.0) continue;
            bestXz = xz; best = o;
        }
        return best != null && best.method_5797() != null ? best.method_5797().getString() : null;
    }

    /**
     * The lookup key is reduced with tail() as at registration, so a full URL or a bare hash both
     * work.
     */
    public static Conversation byHash(String hash) { ensure(); return hash == null ? null : BY_HASH.get(tail(hash)); }
    public static Conversation byName(String name) { ensure(); return name == null ? null : BY_NAME.get(norm(name)); }

    /** Persists {@code c} to {@code <gameDir>/bgplus/dialogue/conversations/<id>.json} and refreshes the registry. Null if no id or on failure. */
    public static synchronized Path saveToFile(Conversation c) {
        if (c == null || c.id == null || c.id.isBlank()) return null;
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("conversations");
        try {
            Files.createDirectories(dir);
            // Characters outside [a-zA-Z0-9._-] are collapsed to "_" for the file name. The stored
            // id itself is unchanged.
            Path f = dir.resolve(c.id.replaceAll("[^a-zA-Z0-9._-]+", "_") + ".json");
            Files.writeString(f, PRETTY.toJson(c));
            // Re-reads everything so the saved file takes precedence over any earlier conversation
            // with that id.
            reload();   // new/changed file is now indexed by hash + name
            return f;
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] conversation save failed: {}", t.toString());
            return null;
        }
    }

    /**
     * Null becomes "", so callers can compare without null checks. A string with no '/' is
     * returned whole.
     */
    private static String tail(String s) { if (s == null) return ""; int i = s.lastIndexOf('/'); return i >= 0 ? s.substring(i + 1) : s; }
    private static String norm(String s) { return s == null ? "" : s.replaceAll("§.", "").trim().toLowerCase(); }
}
