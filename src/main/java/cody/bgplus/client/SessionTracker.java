package cody.bgplus.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Counters for the current connection, shown by /bgplus session. Reset on every join.
 */
@Environment(EnvType.CLIENT)
public final class SessionTracker {
    private SessionTracker() {}

    /**
     * Set at class load so startMs is valid before the first reset().
     */
    private static long startMs = System.currentTimeMillis();
    private static long coins = 0L;
    private static final Map<String, Long> XP = new HashMap<>();

    /** Starts a new session now, with every counter at zero. */
    public static synchronized void reset() {
        startMs = System.currentTimeMillis();
        coins = 0L;
        XP.clear();
    }

    public static synchronized long startMs() { return startMs; }

    public static synchronized long coins() { return coins; }

    /**
     * Long arithmetic, so a negative amount lowers the total.
     */
    public static synchronized void addCoins(long amount) { coins += amount; }

    public static synchronized void addXp(String category, int amount) {
        // The int amount is widened to long so a category's sum can exceed the int range.
        XP.merge(category, (long) amount, Long::sum);
    }

    /** XP per category, largest first. */
    public static synchronized Map<String, Long> xpDescending() {
        // A new map on each call. Equal values keep no defined order, since the source is a
        // HashMap.
        Map<String, Long> out = new LinkedHashMap<>();
        XP.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEach(en -> out.put(en.getKey(), en.getValue()));
        return out;
    }
}
