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
 * The player's fishing log: every catch line parsed by ChatInterceptMixin, with the personal-best
 * and discovery lines that follow it flagged on that catch. Saved as JSON after each change.
 */
@Environment(EnvType.CLIENT)
public class FishingTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/fishing-log.json";

    /**
     * Created eagerly but empty; load() must run before the saved log is seen.
     */
    private static final FishingTracker INSTANCE = new FishingTracker();

    public static FishingTracker get() { return INSTANCE; }

    @Environment(EnvType.CLIENT)
    public static class Catch {
        public long timestampMs;
        public String name;
        /** 0 when the catch line gave no size. */
        public double sizeCm;
        /** "HUGE", "tiny" or null. */
        public String qualifier;
        public boolean bigPb;
        public boolean smallPb;
        public boolean discovery;
    }

    private static class Stored {
        List<Catch> catches = new ArrayList<>();
    }

    private final List<Catch> catches = new ArrayList<>();

    // Package-private so a fresh tracker can read the saved log back.
    FishingTracker() {}

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    /** A copy of the log, oldest catch first (for the stats screen). */
    public synchronized List<Catch> catches() {
        // Callers get a copy, so they can iterate without holding the lock while catches are
        // added.
        return new ArrayList<>(catches);
    }

    /** Replaces the in-memory log with the saved one; a missing file means an empty log. */
    public synchronized void load() {
        // Cleared first, so a missing or unreadable file leaves an empty log rather than old
        // entries.
        catches.clear();
        Path path = file();
        if (!Files.exists(path)) return;
        try {
            Stored loaded = GSON.fromJson(Files.readString(path), Stored.class);
            if (loaded != null && loaded.catches != null) {
                // Null array elements in the file are skipped, so the log never holds a null
                // catch.
                for (Catch c : loaded.catches) if (c != null) catches.add(c);
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load fishing log: {}", ex.getMessage());
        }
    }

    /**
     * This is called only from synchronized methods.
     */
    private void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Stored out = new Stored();
            // The live list is written directly, which is why save must run under the lock.
            out.catches = catches;
            // The whole file is rewritten on each change. A failure only logs, and memory keeps
            // the change.
            Files.writeString(path, GSON.toJson(out));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save fishing log: {}", ex.getMessage());
        }
    }

    public synchronized void recordCatch(String name, double sizeCm, String qualifier) {
        Catch c = new Catch();
        // This is the time the line was recorded on this client.
        c.timestampMs = System.currentTimeMillis();
        c.name = name;
        c.sizeCm = sizeCm;
        c.qualifier = qualifier;
        catches.add(c);
        save();
    }

    /** A catch line without a qualifier; size 0 means the line gave none. */
    public void recordCatch(String name, double sizeCm) {
        // Delegates so that locking and saving come from the three-argument version.
        recordCatch(name, sizeCm, null);
    }

    // The flag lines come right after their catch line, so they mark the most recent catch.
    // With no catch logged yet they do nothing.

    public synchronized void flagLastCatchBigPb() {
        Catch c = last();
        if (c == null) return;
        c.bigPb = true;
        save();
    }

    public synchronized void flagLastCatchSmallPb() {
        Catch c = last();
        if (c == null) return;
        c.smallPb = true;
        save();
    }

    public synchronized void flagLastCatchDiscovery() {
        Catch c = last();
        if (c == null) return;
        c.discovery = true;
        save();
    }

    private Catch last() {
        return catches.isEmpty() ? null : catches.get(catches.size() - 1);
    }

    /** Number of catches logged at or after {@code ms} (epoch ms). */
    public synchronized long catchesSince(long ms) {
        long n = 0;
        // The bound is inclusive: a catch at exactly ms counts.
        for (Catch c : catches) if (c.timestampMs >= ms) n++;
        return n;
    }
}
