package cody.bgplus.client.stats;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Supply drops seen in chat or shared by the community server: where and when each landed and who
 * opened it. Local landings and collections are sent to the server; drops missed while offline
 * are fetched on the next join. Saved as JSON, with the last logout time, after every change.
 */
@Environment(EnvType.CLIENT)
public class SupplyDropTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/supply-drops.json";

    /**
     * Created eagerly but empty; load() must run before saved drops are seen.
     */
    private static final SupplyDropTracker INSTANCE = new SupplyDropTracker();

    public static SupplyDropTracker get() { return INSTANCE; }

    /** Where a drop came from: this client's chat, or the community server. */
    @Environment(EnvType.CLIENT)
    public enum Source { LOCAL, COMMUNITY }

    @Environment(EnvType.CLIENT)
    public static class SupplyDrop {
        public long landedMs;
        public int landX, landY, landZ;
        public String submittedBy;
        public Source source;
        public boolean collected;
        public String collectedBy;
        public long collectedMs;
    }

    private static class Stored {
        long lastLogoutMs;
        List<SupplyDrop> drops = new ArrayList<>();
    }

    private final List<SupplyDrop> drops = new ArrayList<>();
    /** 0 until the first disconnect. */
    private long lastLogoutMs;

    private SupplyDropTracker() {}

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    /** Replaces the in-memory state with the saved one; a missing file means no drops. */
    public synchronized void load() {
        drops.clear();
        // Reset, so a missing file or bad JSON leaves no drops and no logout time.
        lastLogoutMs = 0L;
        Path path = file();
        if (!Files.exists(path)) return;
        try {
            Stored loaded = GSON.fromJson(Files.readString(path), Stored.class);
            if (loaded == null) return;
            lastLogoutMs = loaded.lastLogoutMs;
            if (loaded.drops != null) {
                // Null array elements are skipped.
                for (SupplyDrop d : loaded.drops) if (d != null) drops.add(d);
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load supply drops: {}", ex.getMessage());
        }
    }

    private void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Stored out = new Stored();
            out.lastLogoutMs = lastLogoutMs;
            // The live list is written directly, so save must run under the lock.
            out.drops = drops;
            Files.writeString(path, GSON.toJson(out));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save supply drops: {}", ex.getMessage());
        }
    }

    /** Stamps the disconnect time; the next join fetches the drops landed since then. */
    public synchronized void recordLogout() {
        lastLogoutMs = System.currentTimeMillis();
        save();
    }

    public synchronized long getLastLogoutMs() {
        return lastLogoutMs;
    }

    /**
     * Asks the community server for drops landed since {@code sinceMs} and merges the answer on
     * the client thread. Without an endpoint or token the answer is an empty list.
     */
    public void fetchCommunityDrops(long sinceMs, ModConfig cfg) {
        // The answer is handed back through the callback, and merge is moved onto the client
        // thread.
        CommunityClient.fetchCommunityDrops(cfg.communityEndpointUrl, cfg.communityToken, sinceMs,
                fetched -> class_310.method_1551().execute(() -> merge(fetched)));
    }

    /** A fetched drop at the same landing spot as a known one updates its collection; others are added. */
    private synchronized void merge(List<SupplyDrop> fetched) {
        boolean changed = false;
        for (SupplyDrop f : fetched) {
            SupplyDrop known = null;
            for (SupplyDrop d : drops) {
                // Identity is the exact landing block (X, Y and Z). Time and submitter are not
                // compared, so a second drop at the same block merges into the first.
                if (d.landX == f.landX && d.landY == f.landY && d.landZ == f.landZ) { known = d; break; }
            }
            if (known == null) {
                // The fetched object itself is stored, not a copy.
                drops.add(f);
                changed = true;
            } else if (f.collected && !known.collected) {
                // A server that has not heard of a collection never un-collects a known drop.
                known.collected = true;
                known.collectedBy = f.collectedBy;
                known.collectedMs = f.collectedMs;
                changed = true;
            }
        }
        // The file is written only when a drop was added or newly collected.
        if (changed) save();
    }

    /**
     * Drops that landed before the current Myrk cycle started. Nothing goes while the cycle start
     * is unknown (0). Returns how many were removed.
     */
    public synchronized int pruneOldCycle() {
        // This takes the loot tracker's locks while holding this one.
        long cutoff = LootStatsTracker.currentMyrkCycleStartMs();
        if (cutoff <= 0) return 0;
        int before = drops.size();
        // Strictly before: a drop landing exactly at the cutoff stays.
        drops.removeIf(d -> d.landedMs < cutoff);
        int removed = before - drops.size();
        if (removed > 0) save();
        return removed;
    }

    /** Removes every drop; returns how many there were. */
    public synchronized int clearAll() {
        int n = drops.size();
        drops.clear();
        // This saves even when the list was already empty.
        save();
        return n;
    }

    /** A copy, so callers (the bulk upload runs on its own thread) never see later changes. */
    public synchronized List<SupplyDrop> allDrops() {
        return new ArrayList<>(drops);
    }

    /** Removes the drop that landed at exactly X {@code x}, Z {@code z}; false when there is none. */
    public synchronized boolean removeAt(int x, int z) {
        // Y is ignored, and every drop at that X/Z is removed, not just one. The result is true if
        // any went.
        boolean removed = drops.removeIf(d -> d.landX == x && d.landZ == z);
        if (removed) save();
        return removed;
    }

    /** A landing seen in chat: stored as a LOCAL drop, saved and shared. */
    public void recordLanding(int x, int y, int z, ModConfig cfg) {
        SupplyDrop d = new SupplyDrop();
        d.landedMs = System.currentTimeMillis();
        d.landX = x;
        d.landY = y;
        d.landZ = z;
        d.submittedBy = cfg.communityUsername;
        d.source = Source.LOCAL;
        // Only the list change and save are locked. The network submit runs after the lock is
        // released.
        synchronized (this) {
            drops.add(d);
            save();
        }
        CommunityClient.submitSupplyDrop(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, d);
    }

    /**
     * "{@code player} opened the supply drop at x y z": the nearest uncollected drop within
     * supplyDropMatchRadius blocks (Euclidean, X and Z only) is marked collected, saved and
     * shared. With no drop in range nothing changes.
     */
    public void recordCollection(String player, int x, int y, int z, ModConfig cfg) {
        SupplyDrop best;
        synchronized (this) {
            best = null;
            // Squared distances avoid a square root. With radius 5 the limit is 25, so dx 3, dz 4
            // (25) still matches. Y never counts.
            double bestSq = (double) cfg.supplyDropMatchRadius * cfg.supplyDropMatchRadius;
            for (SupplyDrop d : drops) {
                if (d.collected) continue;
                double dx = d.landX - x, dz = d.landZ - z;
                double sq = dx * dx + dz * dz;
                // bestSq shrinks to the closest found so far. Because of <=, a later drop at an
                // equal distance wins the tie.
                if (sq <= bestSq) { bestSq = sq; best = d; }
            }
            // Returning here releases the lock, and nothing is sent.
            if (best == null) return;
            best.collected = true;
            best.collectedBy = player;
            best.collectedMs = System.currentTimeMillis();
            save();
        }
        // best is submitted after the lock is released.
        CommunityClient.submitSupplyCollection(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, best);
    }
}
