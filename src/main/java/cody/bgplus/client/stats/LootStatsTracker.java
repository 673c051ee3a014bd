package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-chest loot records, plus the start of the current Myrk cycle as last reported by the
 * community server. Both are saved to one JSON file, so callers at start-up (before any join)
 * already see the last known cycle start.
 */
@Environment(EnvType.CLIENT)
public class LootStatsTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/loot-records.json";

    /**
     * Created and loaded on first use: nothing loads it at init, and DeathWaypointFeature already
     * reads the cycle start while features register.
     */
    private static LootStatsTracker instance;

    /**
     * Synchronized on the class, so two first callers cannot each create and load an instance.
     */
    public static synchronized LootStatsTracker get() {
        if (instance == null) {
            instance = new LootStatsTracker();
            // Loaded before the instance is returned, so the first caller already sees the saved
            // cycle start.
            instance.load();
        }
        return instance;
    }

    private static class Stored {
        long cycleStartMs;
        List<LootRecord> records = new ArrayList<>();
    }

    private final List<LootRecord> records = new ArrayList<>();
    /** 0 = unknown, so nothing counts as older than the cycle. */
    private long cycleStartMs;

    private LootStatsTracker() {}

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    /** Replaces the in-memory state with the saved one; a missing file means no records. */
    synchronized void load() {
        records.clear();
        // Reset, so a missing file or bad JSON leaves the cycle start unknown.
        cycleStartMs = 0L;
        Path path = file();
        if (!Files.exists(path)) return;
        try {
            Stored loaded = GSON.fromJson(Files.readString(path), Stored.class);
            if (loaded == null) return;
            // A file without cycleStartMs leaves Gson's default of 0, meaning unknown.
            cycleStartMs = loaded.cycleStartMs;
            if (loaded.records != null) {
                for (LootRecord r : loaded.records) {
                    // Null array elements are skipped.
                    if (r == null) continue;
                    // The uploads walk items, so a record never keeps a null list.
                    if (r.items == null) r.items = new ArrayList<>();
                    records.add(r);
                }
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load loot records: {}", ex.getMessage());
        }
    }

    private void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Stored out = new Stored();
            out.cycleStartMs = cycleStartMs;
            // The live list is written directly, so save must run under the instance lock.
            out.records = records;
            Files.writeString(path, GSON.toJson(out));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save loot records: {}", ex.getMessage());
        }
    }

    /** Stores one opened chest and saves. Fed by LootRecorderFeature. */
    public synchronized void add(LootRecord record) {
        // A null record is ignored.
        if (record == null) return;
        if (record.items == null) record.items = new ArrayList<>();
        records.add(record);
        save();
    }

    /** Records of {@code dimensionId} with a timestamp at or after {@code sinceMs}, as a new list. */
    public synchronized List<LootRecord> query(String dimensionId, long sinceMs) {
        List<LootRecord> out = new ArrayList<>();
        for (LootRecord r : records) {
            // A null dimensionId matches nothing. The list is new, but the records in it are the
            // stored objects.
            if (r.timestamp >= sinceMs && dimensionId != null && dimensionId.equals(r.dimensionId)) out.add(r);
        }
        return out;
    }

    /** Chests opened at or after {@code ms}, in every dimension. */
    public synchronized int chestsSince(long ms) {
        int n = 0;
        // The bound is inclusive, as in query.
        for (LootRecord r : records) if (r.timestamp >= ms) n++;
        return n;
    }

    /** Keeps the cycle start reported by the server (type=cycle) and saves it. */
    public static void setServerCycleStartMs(long ms) {
        // get() takes the class lock first. The instance lock is taken only after it returns.
        LootStatsTracker t = get();
        synchronized (t) {
            // An unchanged value skips the disk write.
            if (t.cycleStartMs == ms) return;
            t.cycleStartMs = ms;
            t.save();
        }
    }

    /** Start of the current Myrk cycle in epoch ms; 0 when unknown, so nothing is pruned. */
    public static long currentMyrkCycleStartMs() {
        LootStatsTracker t = get();
        // Read under the lock so a value set on another thread is seen.
        synchronized (t) {
            return t.cycleStartMs;
        }
    }
}
