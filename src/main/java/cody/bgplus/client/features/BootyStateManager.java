package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Booty chest state: the loot chests this client opened, plus the community's shared chest
 * positions (CommunityClient.fetchBootyWaypoints fills {@link CommunityWaypoint}s from the
 * backend's {@code bootyWaypoints} list). Saved to bgplus/booty-state.json after every change;
 * exports and imports go through bgplus/exports/.
 */
@Environment(EnvType.CLIENT)
public final class BootyStateManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/booty-state.json";

    private static BootyStateManager instance;

    /** Created and loaded on first use. */
    public static synchronized BootyStateManager get() {
        // Loaded before it is handed out, so the first caller sees the saved chests.
        if (instance == null) {
            instance = new BootyStateManager();
            instance.load();
        }
        return instance;
    }

    private BootyStateManager() {}

    /** One community-submitted booty chest: its block position, structure and submitter. */
    @Environment(EnvType.CLIENT)
    public static class CommunityWaypoint {
        public int x, y, z;
        public String structureName;
        public String submittedBy;
    }

    /** One chest: looted by this client, imported, or shared by the community (unlooted). */
    @Environment(EnvType.CLIENT)
    public static class Chest {
        public String dim;
        public int x, y, z;
        public boolean looted;
        public long timeMs;
        public String structureName;
        public boolean community;
    }

    /** Chests within the cluster radius of each other, centred on their mean. */
    @Environment(EnvType.CLIENT)
    public static final class Cluster {
        public int x, y, z, count;
        /** Every chest in it looted. */
        public boolean looted;
    }

    /** The file shape of both the state and an export. */
    private static class Stored {
        int version = 1;
        long exportedMs;
        List<Chest> chests = new ArrayList<>();
    }

    private final List<Chest> chests = new ArrayList<>();
    /** cycleCounts' last answer and what it was for; every change to the chests (save) drops it. */
    private int[] counts;
    private long countsSince;
    private int countsRadius;

    private static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus");
    }

    private static Path exportsDir() {
        return dir().resolve("exports");
    }

    private synchronized void load() {
        // Cleared first, so a missing or unreadable file leaves an empty list.
        chests.clear();
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        if (!Files.exists(path)) return;
        try {
            Stored loaded = GSON.fromJson(Files.readString(path), Stored.class);
            if (loaded != null && loaded.chests != null) {
                // Null entries in the file are dropped, so later loops may read fields without
                // null checks.
                for (Chest c : loaded.chests) if (c != null) chests.add(c);
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load booty state: {}", ex.getMessage());
        }
    }

    private void save() {
        // Every mutation ends in save, so clearing here is what invalidates cycleCounts' cache.
        counts = null;
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            Files.createDirectories(path.getParent());
            Stored out = new Stored();
            // The live list is serialised directly; callers hold the lock while this runs.
            out.chests = chests;
            Files.writeString(path, GSON.toJson(out));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save booty state: {}", ex.getMessage());
        }
    }

    /** A chest opened now: an entry at that spot (e.g. a community one) becomes this client's, looted. */
    public synchronized void markLooted(String dim, int x, int y, int z) {
        Chest c = at(dim, x, y, z);
        if (c == null) {
            c = new Chest();
            c.dim = dim; c.x = x; c.y = y; c.z = z;
            chests.add(c);
        }
        c.looted = true;
        // Clearing community keeps the chest when the next mergeCommunity drops community entries.
        c.community = false;
        c.timeMs = System.currentTimeMillis();
        save();
    }

    private Chest at(String dim, int x, int y, int z) {
        for (Chest c : chests) {
            if (c.x == x && c.y == y && c.z == z && dim.equals(c.dim)) return c;
        }
        return null;
    }

    /** True when a looted chest sits at that spot in {@code dim}. */
    public synchronized boolean isLooted(String dim, int x, int y, int z) {
        Chest c = at(dim, x, y, z);
        return c != null && c.looted;
    }

    /** Looted chests of {@code dim}, as a new list. */
    public synchronized List<Chest> looted(String dim) {
        List<Chest> out = new ArrayList<>();
        for (Chest c : chests) if (c.looted && dim.equals(c.dim)) out.add(c);
        return out;
    }

    /**
     * Replaces the community entries with a fresh fetch, all in the resource world and unlooted;
     * one within {@code radius} of a chest of this client's is skipped. Returns how many came in.
     */
    public synchronized int mergeCommunity(List<CommunityWaypoint> fetched, int radius) {
        // Previous community entries go first, so a refetch replaces them rather than adding to
        // them.
        chests.removeIf(c -> c.community);
        // Checked against this client's chests only, taken before any are added, so fetched
        // entries never skip one another.
        List<Chest> own = new ArrayList<>(chests);
        int added = 0;
        for (CommunityWaypoint w : fetched) {
            if (near(own, "resource", w.x, w.z, radius)) continue;
            Chest c = new Chest();
            c.dim = "resource"; c.x = w.x; c.y = w.y; c.z = w.z;
            c.structureName = w.structureName;
            c.community = true;
            c.timeMs = System.currentTimeMillis();
            chests.add(c);
            added++;
        }
        save();
        return added;
    }

    private static boolean near(List<Chest> list, String dim, int x, int z, int radius) {
        for (Chest c : list) {
            long dx = c.x - x, dz = c.z - z;
            // Distance is horizontal only, with the squares taken in long. Exactly on the radius
            // counts as near.
            if (dim.equals(c.dim) && dx * dx + dz * dz <= (long) radius * radius) return true;
        }
        return false;
    }

    /** Chests of {@code dim} grouped by the configured cluster radius, for the map. */
    public List<Cluster> clusters(String dim) {
        int radius = ModConfig.get().clusterRadius;
        List<Chest> in = new ArrayList<>();
        // Copied under the lock; the grouping below then runs without holding it.
        synchronized (this) {
            for (Chest c : chests) if (dim.equals(c.dim)) in.add(c);
        }
        return cluster(in, radius);
    }

    /**
     * Each chest joins the first cluster whose centre lies within {@code radius} (horizontally),
     * which then moves to the mean of its chests; otherwise it starts a new one.
     */
    private static List<Cluster> cluster(List<Chest> in, int radius) {
        List<Cluster> out = new ArrayList<>();
        List<long[]> sums = new ArrayList<>();
        for (Chest c : in) {
            int i = 0;
            for (; i < out.size(); i++) {
                Cluster k = out.get(i);
                long dx = k.x - c.x, dz = k.z - c.z;
                // The first fit wins and centres move as chests join, so the result depends on
                // chest order.
                if (dx * dx + dz * dz <= (long) radius * radius) break;
            }
            if (i == out.size()) {
                Cluster k = new Cluster();
                // Starts true and is ANDed per chest, so one unlooted chest makes the whole
                // cluster unlooted.
                k.looted = true;
                out.add(k);
                sums.add(new long[3]);
            }
            Cluster k = out.get(i);
            long[] s = sums.get(i);
            // Sums are kept in long, so the mean is taken from exact totals rather than from
            // rounded earlier centres.
            s[0] += c.x; s[1] += c.y; s[2] += c.z;
            k.count++;
            k.x = (int) Math.round((double) s[0] / k.count);
            k.y = (int) Math.round((double) s[1] / k.count);
            k.z = (int) Math.round((double) s[2] / k.count);
            k.looted &= c.looted;
        }
        return out;
    }

    /**
     * For the booty widget: {chests opened, clusters visited} since the current Myrk cycle began
     * (all of them while the cycle start is unknown).
     */
    public synchronized int[] cycleCounts(int radius) {
        long since = LootStatsTracker.currentMyrkCycleStartMs();
        // The HUD asks every frame: the last answer stands until the chests, the cycle or the radius change.
        if (counts != null && countsSince == since && countsRadius == radius) return counts;
        List<Chest> opened = new ArrayList<>();
        for (Chest c : chests) if (c.looted && c.timeMs >= since) opened.add(c);
        int clusters = 0;
        // Grouped per dimension, so chests at the same x/z in different worlds never merge.
        for (String dim : opened.stream().map(c -> c.dim).distinct().toList()) {
            clusters += cluster(opened.stream().filter(c -> dim.equals(c.dim)).toList(), radius).size();
        }
        counts = new int[]{opened.size(), clusters};
        countsSince = since;
        countsRadius = radius;
        return counts;
    }

    /**
     * Resource-world chests from before the current Myrk cycle. Nothing goes while the cycle
     * start is unknown (0). Returns how many were removed.
     */
    public synchronized int pruneOldCycle() {
        long cutoff = LootStatsTracker.currentMyrkCycleStartMs();
        // The same unknown start (0) that keeps every chest in cycleCounts keeps this from
        // deleting anything.
        if (cutoff <= 0) return 0;
        int before = chests.size();
        // Only resource-world chests are pruned; other dimensions keep their history.
        chests.removeIf(c -> "resource".equals(c.dim) && c.timeMs < cutoff);
        int removed = before - chests.size();
        if (removed > 0) save();
        return removed;
    }

    public synchronized void clearChests() {
        chests.clear();
        save();
    }

    /** Drops the chests within the cluster radius of (x, z), as a map marker's delete does. */
    public synchronized boolean removeClusterNear(int x, int z) {
        // Matches on x and z alone, in every dimension.
        long r = ModConfig.get().clusterRadius;
        boolean removed = chests.removeIf(c -> {
            long dx = c.x - x, dz = c.z - z;
            return dx * dx + dz * dz <= r * r;
        });
        if (removed) save();
        return removed;
    }

    /** Writes every chest to bgplus/exports/booty_<yyyyMMdd-HHmmss>.json; returns the bare file name, or null. */
    public synchronized String exportState() {
        // Names have one-second resolution, so two exports within the same second write the same
        // file.
        String name = "booty_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".json";
        try {
            Files.createDirectories(exportsDir());
            Stored out = new Stored();
            out.exportedMs = System.currentTimeMillis();
            // Community entries are exported too, with their community flag.
            out.chests = chests;
            Files.writeString(exportsDir().resolve(name), GSON.toJson(out));
            return name;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Booty export failed: {}", ex.getMessage());
            return null;
        }
    }

    /** The newest booty_*.json in bgplus/exports/ (names carry the time), or null when there is none. */
    public String newestExportFilename() {
        if (!Files.isDirectory(exportsDir())) return null;
        try (Stream<Path> s = Files.list(exportsDir())) {
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("booty_") && n.endsWith(".json"))
                    .max(String::compareTo).orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Merges an export file from bgplus/exports/ (only that folder is read); a chest within
     * {@code radius} of one already stored is skipped. Returns the chests added, or -1 when the
     * file is missing or unreadable.
     */
    public synchronized int importAndMerge(String file, int radius) {
        try {
            // getFileName drops any directory part, so a path in file cannot leave
            // bgplus/exports/.
            Path path = exportsDir().resolve(Path.of(file).getFileName().toString());
            Stored in = GSON.fromJson(Files.readString(path), Stored.class);
            if (in == null || in.chests == null) return -1;
            // Checked against the chests stored before the import, so chests from the same file
            // never skip one another.
            List<Chest> known = new ArrayList<>(chests);
            int added = 0;
            for (Chest c : in.chests) {
                // Null entries and entries without a dimension are skipped, not counted as
                // failures.
                if (c == null || c.dim == null || near(known, c.dim, c.x, c.z, radius)) continue;
                chests.add(c);
                added++;
            }
            if (added > 0) save();
            return added;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Booty import of {} failed: {}", file, ex.getMessage());
            return -1;
        }
    }
}
