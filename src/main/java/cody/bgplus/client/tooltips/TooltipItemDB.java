/*
 * Keeps per-item stat ranges, a min and max for each stat name, from three sources and merges them
 * for tooltips. The sources are a bundled resource keyed by bare item id, a community cache, and
 * the player's own observations; the last two are keyed by id plus revision. load fills all three
 * sources. observe widens local ranges and queues changed keys, drainPendingRanges hands those
 * changes out for upload, setCommunity replaces the community data and writes its cache, and
 * saveIfDirty persists local observations. get builds a fresh merged Entry on each call.
 */
package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class TooltipItemDB {
    private TooltipItemDB() {
    }

    /**
     * The same instance reads and writes both disk files, so saved files are pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String OBS_FILE = "bgplus/tooltip-observations-v2.json";

    @Environment(EnvType.CLIENT)
    public static final class MinMax {
        public double min;
        public double max;

        public MinMax() {
        }

        /**
         * A single-value range whose min and max both start at v.
         */
        public MinMax(double v) {
            this.min = v;
            this.max = v;
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public String id;
        public Integer revisionId;
        /**
         * Insertion-ordered so stats are serialized and converted in the order they were first
         * recorded.
         */
        public Map<String, MinMax> stats = new LinkedHashMap<>();
    }

    /**
     * Keyed by key(id, revision). Holds the player's own observed ranges and is the map that
     * saveIfDirty writes.
     */
    private static final Map<String, Entry> observations = new HashMap<>();

    private static final Map<String, Entry> community = new HashMap<>();

    /**
     * Keyed by bare item id, so a built-in range applies to every revision of that item.
     */
    private static final Map<String, Entry> builtin = new HashMap<>();

    private static final String BUILTIN_RES = "/assets/bgplus/tooltips/builtin-ranges.json";

    /**
     * Set by observe whenever a stored range changes and cleared by saveIfDirty.
     */
    private static boolean dirty = false;

    /**
     * Observation keys changed since the last drain; being a set, repeated changes to one item are
     * uploaded once.
     */
    private static final Set<String> uploadPending = new HashSet<>();

    private static final String COMMUNITY_CACHE_FILE = "bgplus/tooltip-community-v2.json";

    /**
     * A null revision becomes "x": key("sword", null) is "sword#x" and key("sword", 3) is
     * "sword#3".
     */
    private static String key(String id, Integer rev) {
        return id + "#" + (rev == null ? "x" : rev);
    }

    private static final String[] LEGACY_FILES = {
            "bgplus/tooltip-observations.json", "bgplus/tooltip-community.json"
    };

    /**
     * Drops the in-memory observations and community data and reloads them from disk. Old-format
     * files are deleted on every load, and failures to delete are ignored.
     */
    public static void load() {
        observations.clear();
        community.clear();
        for (String legacy : LEGACY_FILES) {
            try {
                Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve(legacy));
            } catch (Exception ignored) {
            }
        }
        loadInto(OBS_FILE, observations);
        loadInto(COMMUNITY_CACHE_FILE, community);
        loadBuiltin();
        if (!observations.isEmpty() || !community.isEmpty() || !builtin.isEmpty()) {
            BlockgamePlus.LOGGER.info("[Blockgame+] Tooltip ranges: {} local, {} community, {} built-in items",
                    observations.size(), community.size(), builtin.size());
        }
    }

    private static void loadBuiltin() {
        builtin.clear();
        try (InputStream in = TooltipItemDB.class.getResourceAsStream(BUILTIN_RES)) {
            if (in == null) {
                return;
            }
            // The resource maps item id to stat name to range and carries no revision, unlike the
            // list format of the files on disk.
            Map<String, Map<String, MinMax>> raw = GSON.fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Map<String, MinMax>>>() {
                    }.getType());
            if (raw == null) {
                return;
            }
            for (Map.Entry<String, Map<String, MinMax>> e : raw.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                Entry ent = new Entry();
                ent.id = e.getKey();
                ent.stats.putAll(e.getValue());
                builtin.put(ent.id, ent);
            }
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load built-in ranges: {}", e.getMessage());
        }
    }

    private static void loadInto(String file, Map<String, Entry> target) {
        Path path = FabricLoader.getInstance().getGameDir().resolve(file);
        if (!Files.exists(path)) {
            return;
        }
        try {
            // A parse error is caught below and logged, and nothing from this file is added.
            // Entries without an id are skipped, and a missing stats map is replaced with an empty
            // one so later loops can iterate it.
            List<Entry> list = GSON.fromJson(Files.readString(path),
                    new TypeToken<List<Entry>>() {
                    }.getType());
            for (Entry e : list) {
                if (e == null || e.id == null) {
                    continue;
                }
                if (e.stats == null) {
                    e.stats = new LinkedHashMap<>();
                }
                target.put(key(e.id, e.revisionId), e);
            }

        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load {}: {}", file, e.getMessage());
        }
    }

    @Nullable
    public static Entry get(String id, Integer revisionId) {
        String k = key(id, revisionId);
        Entry built = builtin.get(id);
        Entry comm = community.get(k);
        Entry local = observations.get(k);
        if (built == null && comm == null && local == null) {
            return null;
        }
        Entry union = new Entry();
        union.id = id;
        union.revisionId = revisionId;
        unionInto(union, built);
        unionInto(union, comm);
        unionInto(union, local);
        return union;
    }

    private static void unionInto(Entry union, @Nullable Entry src) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, MinMax> s : src.stats.entrySet()) {
            if (s.getValue() == null) {
                continue;
            }
            MinMax cur = union.stats.get(s.getKey());
            if (cur == null) {
                // The range is copied rather than shared because the else branch mutates cur;
                // storing the source object would alter the stored built-in, community or
                // observation data.
                MinMax n = new MinMax();
                n.min = s.getValue().min;
                n.max = s.getValue().max;
                union.stats.put(s.getKey(), n);
            } else {
                cur.min = Math.min(cur.min, s.getValue().min);
                cur.max = Math.max(cur.max, s.getValue().max);
            }
        }
    }

    /**
     * Only ever widens a range. With a stored 5..8, the value 10 gives 5..10 and queues the key,
     * while 6 changes nothing and queues nothing.
     */
    public static void observe(String id, Integer revisionId, String statName, double value) {
        String k = key(id, revisionId);
        Entry e = observations.computeIfAbsent(k, kk -> {
            Entry n = new Entry();
            n.id = id;
            n.revisionId = revisionId;
            return n;
        });
        MinMax o = e.stats.get(statName);
        if (o == null) {
            e.stats.put(statName, new MinMax(value));
            dirty = true;
            uploadPending.add(k);
        } else if (value < o.min || value > o.max) {
            o.min = Math.min(o.min, value);
            o.max = Math.max(o.max, value);
            dirty = true;
            uploadPending.add(k);
        }
    }

    /**
     * A null or empty list keeps the previous community data and cache. Otherwise the map is fully
     * replaced and the cache file is rewritten.
     */
    public static void setCommunity(List<CommunityClient.ItemStatRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        community.clear();
        for (CommunityClient.ItemStatRange r : ranges) {
            // Negative revision ids mean no revision, matching the -1 that toRanges emits for a
            // null revision.
            Integer rev = r.revisionId() < 0 ? null : r.revisionId();
            Entry e = community.computeIfAbsent(key(r.itemId(), rev), kk -> {
                Entry n = new Entry();
                n.id = r.itemId();
                n.revisionId = rev;
                return n;
            });
            MinMax mm = new MinMax();
            mm.min = r.min();
            mm.max = r.max();
            // A later range for the same item and stat overwrites an earlier one.
            e.stats.put(r.stat(), mm);
        }

        try {
            Path path = FabricLoader.getInstance().getGameDir().resolve(COMMUNITY_CACHE_FILE);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new ArrayList<>(community.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to cache community tooltip ranges: {}", e.getMessage());
        }
        BlockgamePlus.LOGGER.info("[Blockgame+] Community tooltip ranges: {} items", community.size());
    }

    /**
     * Returns every local range, changed or not, unlike drainPendingRanges.
     */
    public static List<CommunityClient.ItemStatRange> allLocalRanges() {
        return toRanges(observations.values());
    }

    /**
     * Returns the changed local ranges once and empties the queue. Keys whose entry no longer
     * exists, for example after load cleared observations, are skipped.
     */
    public static List<CommunityClient.ItemStatRange> drainPendingRanges() {
        if (uploadPending.isEmpty()) {
            return List.of();
        }
        List<Entry> changed = new ArrayList<>();
        for (String k : uploadPending) {
            Entry e = observations.get(k);
            if (e != null) {
                changed.add(e);
            }
        }
        uploadPending.clear();
        return toRanges(changed);
    }

    private static List<CommunityClient.ItemStatRange> toRanges(Collection<Entry> entries) {
        List<CommunityClient.ItemStatRange> out = new ArrayList<>();
        for (Entry e : entries) {
            // A null revision is sent as -1, which setCommunity reads back as null.
            int rev = e.revisionId == null ? -1 : e.revisionId;
            for (Map.Entry<String, MinMax> s : e.stats.entrySet()) {
                out.add(new CommunityClient.ItemStatRange(
                        e.id, rev, s.getKey(), s.getValue().min, s.getValue().max));
            }
        }
        return out;
    }

    public static void saveIfDirty() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before the write is attempted. A failed write is logged, and nothing
        // is written again until observe sets the flag.
        dirty = false;
        try {
            Path path = FabricLoader.getInstance().getGameDir().resolve(OBS_FILE);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new ArrayList<>(observations.values())));
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save tooltip observations: {}", e.getMessage());
        }
    }
}
