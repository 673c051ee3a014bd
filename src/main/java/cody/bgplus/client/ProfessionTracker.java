package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;

/**
 * Keeps profession entries along with counters that pair silently fired menu commands with the
 * containers they open.
 */
@Environment(EnvType.CLIENT)
public class ProfessionTracker {

    public static class Entry {
        public String   name    = "";
        /**
         * Starts at the empty stack, never null, which is what the method_7960 checks in
         * mergeDuplicate rely on.
         */
        public class_1799 icon   = class_1799.field_8037;
        public int      level   = 0;
        public int      prestige = 0;       // 0 = no prestige
        public boolean  isClassLevel = false;
        public long     currentXP = 0L;      // lower value from the menu (current bar)
        public long     maxXP   = 0L;        // upper value from the menu (max bar)
        public float    percent = 0f;        // XP progress to next level (updated by XP packets)
        public long     lastXpGainMs = 0L;
        public int      lastXpGain = 0;      // total XP (for display)

        // ── XP rate: rolling snapshot buffer ─────────────────────────────
        // xpSinceLastSnapshot accumulates delta XP from XP packets.
        public long                   xpSinceLastSnapshot = 0;
        public final ArrayDeque<Long> xpRateSnapshots     = new ArrayDeque<>();
        /**
         * A negative value means no rate has been computed yet; mergeDuplicate treats any value of
         * 0 or below as missing.
         */
        public float                  cachedXpRatePerMs   = -1f;
        public long                   lastXpRateUpdateTime = 0L;

        // ── All-time stats (persisted across sessions) ────────────────────
        public long  allTimeTotalXp = 0L;   // total XP earned across all sessions
        public long  allTimeTotalMs = 0L;   // total ms spent grinding
        public float peakXpRatePerMs = 0f;  // best rolling XP rate ever seen
        public float allTimeAvgXpRatePerMs() {
            // Zero time yields 0 instead of dividing by zero. For example, 6000 XP over 120000 ms
            // gives 0.05 XP per ms.
            return allTimeTotalMs > 0 ? (float) allTimeTotalXp / allTimeTotalMs : 0f;
        }
    }

    /**
     * Copy-on-write lets readers iterate while XP packets append new entries, at the cost of
     * copying the array on every write.
     */
    public static final List<Entry> professions = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static long lastReadTime    = 0;
    public static long lastAutoTime    = 0;

    /** Number of auto-fired profession reads that haven't received their container yet. */
    public static int pendingProfessions      = 0;
    public static int pendingContainerId      = -1;  // containerId of last opened profession menu

    /** Number of auto-fired proficiencies reads that haven't received their container yet. */
    public static int pendingProficiencies        = 0;
    public static int pendingProficiencyContainerId = -1;

    /** Number of auto-fired reputations reads that haven't received their container yet. */
    public static int pendingReputations         = 0;
    public static int pendingReputationContainerId = -1;

    /** Call before firing /profession silently. */
    public static void expectProfessions()  { pendingProfessions++;  lastAutoTime = System.currentTimeMillis(); }
    /** Call before firing /proficiencies silently. */
    public static void expectProficiencies() { pendingProficiencies++; lastAutoTime = System.currentTimeMillis(); }

    /** Call before firing /reputations silently. */
    public static void expectReputations() { pendingReputations++; lastAutoTime = System.currentTimeMillis(); }

    public static void consumeProfessions() {
        // The counters never drop below zero, so an extra consume call, such as one for a menu
        // opened by hand, has no effect.
        if (pendingProfessions > 0) pendingProfessions--;
    }

    public static void consumeProficiencies() {
        if (pendingProficiencies > 0) pendingProficiencies--;
    }

    public static void consumeReputations() {
        if (pendingReputations > 0) pendingReputations--;
    }

    /**
     * Merge entries that share the same (case-insensitive, trimmed) NAME.
     *
     * Collapses duplicates to ONE entry, keeping the richer data (real level, icon,
     * most recent XP gain, XP rate), so a duplicate can't linger as a level-0 entry.
     */
    public static void dedupeByName() {
        // A LinkedHashMap keeps the first-seen order of names, so the list order only changes
        // where duplicates are folded together.
        java.util.Map<String, Entry> keep = new java.util.LinkedHashMap<>();
        boolean collapsed = false;
        for (Entry e : professions) {
            // A null name maps to the empty key, so every unnamed entry is merged into one.
            String key = e.name == null ? "" : e.name.trim().toLowerCase();
            Entry existing = keep.get(key);
            if (existing == null) {
                keep.put(key, e);
            } else {
                keep.put(key, mergeDuplicate(existing, e));
                collapsed = true;
            }
        }
        // The list is rewritten only when something was merged, avoiding a needless copy on the
        // copy-on-write list.
        if (collapsed) {
            professions.clear();
            professions.addAll(keep.values());
        }
    }

    /** Merge two same-named entries: the "richer" entry (real level/icon beats a bare
     *  XP-only ghost) wins the scalar fields, but the rate-tracking state is carried from
     *  whichever entry has a value so a good rate isn't thrown away. */
    private static Entry mergeDuplicate(Entry a, Entry b) {
        Entry base, other;
        boolean aRich = !a.icon.method_7960() || a.level > 0;
        boolean bRich = !b.icon.method_7960() || b.level > 0;
        // Ties between entries that are both rich or both bare go to the higher level, and to a
        // when levels are equal.
        if (aRich && !bRich)       { base = a; other = b; }
        else if (bRich && !aRich)  { base = b; other = a; }
        else if (a.level >= b.level){ base = a; other = b; }
        else                       { base = b; other = a; }

        // Most recent XP gain wins
        if (other.lastXpGainMs > base.lastXpGainMs) { base.lastXpGainMs = other.lastXpGainMs; base.lastXpGain = other.lastXpGain; }
        // The one with a real XP rate (and its in-flight accumulator) carries over
        if (base.cachedXpRatePerMs <= 0 && other.cachedXpRatePerMs > 0) {
            base.cachedXpRatePerMs = other.cachedXpRatePerMs;
            base.xpSinceLastSnapshot = other.xpSinceLastSnapshot;
            base.lastXpRateUpdateTime = other.lastXpRateUpdateTime;
            base.xpRateSnapshots.clear();
            base.xpRateSnapshots.addAll(other.xpRateSnapshots);
        }
        // Prefer a real icon over an empty one
        if (base.icon.method_7960() && !other.icon.method_7960()) base.icon = other.icon;
        return base;
    }

    /**
     * Immediately record an XP gain and update percent from the live bar value.
     *
     * Order: name → proximity-match → create new.
     */
    public static void onXpGain(String profName, int xpDelta, int xpCumulative, float livePercent) {
        // SessionTracker sees every gain, even one that ends up matched to no entry.
        long now = System.currentTimeMillis();

        // Session accumulators update for every gain, matched to an entry or not.
        SessionTracker.addXp(profName, xpDelta);

        // 1. Exact name match
        for (Entry e : professions) {
            // Assumes e.name is never null; entries created in this class always get a non-null
            // name.
            if (e.name.equalsIgnoreCase(profName)) {
                e.lastXpGainMs = now; e.lastXpGain = xpCumulative; e.percent = livePercent;
                e.xpSinceLastSnapshot += xpDelta;
                return;
            }
        }

        // 2. Proximity match against the current percent
        Entry bestMatch = null;
        // Only an entry within 0.2 percentage points (0.002 as a fraction) is matched. For
        // example, 0.4531 matches a stored 0.4520, while 0.4560 does not.
        float bestDiff  = 0.002f;  // proximity tolerance
        for (Entry e : professions) {
            float diff = Math.abs(e.percent - livePercent);
            if (diff < bestDiff) { bestDiff = diff; bestMatch = e; }
        }
        if (bestMatch != null) {
            bestMatch.lastXpGainMs = now; bestMatch.lastXpGain = xpCumulative; bestMatch.percent = livePercent;
            bestMatch.xpSinceLastSnapshot += xpDelta;
            return;
        }

        // 3. First-ever sighting — create new entry
        Entry p = new Entry();
        // A null name is stored as "", and later lookups treat that as a real name.
        p.name       = profName == null ? "" : profName.trim();
        p.percent    = livePercent;
        p.lastXpGainMs = now; p.lastXpGain = xpCumulative;
        p.xpSinceLastSnapshot = xpDelta;
        professions.add(p);
    }

    /**
     * When an action-bar XP flash is matched to a profession, update its
     * lastXpGain and lastXpGainMs.
     * Tries exact name match first, then proximity match against percent.
     * Never creates a new entry.
     */
    public static void onXpFlash(String profName, int totalXp, float livePercent) {
        long now = System.currentTimeMillis();
        // Exact name match
        for (Entry e : professions) {
            if (e.name.equalsIgnoreCase(profName)) {
                e.lastXpGain = totalXp; e.lastXpGainMs = now; return;
            }
        }
        // Proximity match
        Entry bestMatch = null; float bestDiff = 0.002f;
        for (Entry e : professions) {
            float diff = Math.abs(e.percent - livePercent);
            if (diff < bestDiff) { bestDiff = diff; bestMatch = e; }
        }
        // When nothing matches, the flash is dropped.
        if (bestMatch != null) { bestMatch.lastXpGain = totalXp; bestMatch.lastXpGainMs = now; }
    }

    // ─── Persistent XP-rate stats ─────────────────────────────────────────────
    private static final Gson GSON_RATE = new GsonBuilder().create();
    private static final String RATE_FILE = "bgplus/xp-rate-stats.json";

    public static class StoredRateEntry {
        public String name;
        public long  allTimeTotalXp  = 0L;
        public long  allTimeTotalMs  = 0L;
        public float peakXpRatePerMs = 0f;
    }

    private static class StoredRateState {
        List<StoredRateEntry> entries = new ArrayList<>();
    }

    private static StoredRateState rateState = new StoredRateState();

    public static void loadRates() {
        Path file = FabricLoader.getInstance().getGameDir().resolve(RATE_FILE);
        if (!Files.exists(file)) return;
        try {
            StoredRateState loaded = GSON_RATE.fromJson(Files.readString(file), StoredRateState.class);
            // Parsed only when both the object and its list are non-null, so a null or empty parse
            // keeps the current in-memory state.
            if (loaded != null && loaded.entries != null) rateState = loaded;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load XP rate stats: {}", e.getMessage());
        }
    }

    public static void saveRates() {
        Path file = FabricLoader.getInstance().getGameDir().resolve(RATE_FILE);
        try {
            // Creates the bgplus folder under the game directory on the first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON_RATE.toJson(rateState));
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save XP rate stats: {}", e.getMessage());
        }
    }

    /** Called each time a rate interval completes to accumulate lifetime + peak stats. */
    public static void updateStoredRate(String name, long xpThisInterval, long intervalMs, float intervalRatePerMs) {
        // Lowercasing makes no difference to the comparison, since equalsIgnoreCase already
        // ignores case.
        String key = name.toLowerCase();
        for (StoredRateEntry r : rateState.entries) {
            if (r.name.equalsIgnoreCase(key)) {
                r.allTimeTotalXp += xpThisInterval;
                r.allTimeTotalMs += intervalMs;
                if (intervalRatePerMs > r.peakXpRatePerMs) r.peakXpRatePerMs = intervalRatePerMs;
                return;
            }
        }
        StoredRateEntry r = new StoredRateEntry();
        // A new record keeps the name's original case, not the lowercased key.
        r.name             = name;
        r.allTimeTotalXp   = xpThisInterval;
        r.allTimeTotalMs   = intervalMs;
        r.peakXpRatePerMs  = intervalRatePerMs;
        rateState.entries.add(r);
    }

    /** Restore persisted rate stats onto an entry that has none yet. */
    public static void applyStoredRates(Entry entry) {
        // Stored stats are copied onto an entry only once, so time already tracked this session is
        // not overwritten.
        if (entry.allTimeTotalMs > 0) return; // already have data
        for (StoredRateEntry r : rateState.entries) {
            if (r.name.equalsIgnoreCase(entry.name)) {
                entry.allTimeTotalXp  = r.allTimeTotalXp;
                entry.allTimeTotalMs  = r.allTimeTotalMs;
                entry.peakXpRatePerMs = r.peakXpRatePerMs;
                return;
            }
        }
    }
}
