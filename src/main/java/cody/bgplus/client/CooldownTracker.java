package cody.bgplus.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

/**
 * Spell cooldowns taken from the server's "[CD] 12.5s Cooldown Remaining" lines, keyed by the
 * display name of the item that was cast.
 */
@Environment(EnvType.CLIENT)
public final class CooldownTracker {
    private CooldownTracker() {}

    public static final class Entry {
        public final class_1799 item;
        /** The item's display name; books that share a name share a cooldown. */
        public final String key;
        private final long endMs;

        Entry(class_1799 item, String key, long endMs) {
            this.item = item; this.key = key; this.endMs = endMs;
        }

        /** Seconds left, never below 0. */
        public float remaining() {
            // endMs is fixed at set() from the wall clock, so a clock change shifts the time left.
            return Math.max(0f, (endMs - System.currentTimeMillis()) / 1000f);
        }
    }

    /** Insertion order is the widget's row order. */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /** Starts (or restarts) the cooldown of {@code item}; a new line for the same name replaces the old one. */
    public static synchronized void set(class_1799 item, float secs) {
        String key = item.method_7964().getString();
        // Removed first so a restart moves the row to the end. A put on an existing key would keep
        // its old slot.
        ENTRIES.remove(key);
        // For example, 12.5 s becomes 12500 ms. The cast drops fractions of a millisecond.
        ENTRIES.put(key, new Entry(item, key, System.currentTimeMillis() + (long) (secs * 1000f)));
    }

    /** The cooldowns still running; expired ones are dropped here. */
    public static synchronized List<Entry> activeEntries() {
        // Expired entries are pruned only here, so an unread map keeps them.
        for (Iterator<Entry> it = ENTRIES.values().iterator(); it.hasNext(); ) {
            if (it.next().remaining() <= 0f) it.remove();
        }
        // Returns a copy, so callers iterate without holding the lock.
        return new ArrayList<>(ENTRIES.values());
    }
}
