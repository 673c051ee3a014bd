package cody.bgplus.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

@Environment(EnvType.CLIENT)
public class ProfileTracker {

    // ── 9 buff slots captured from /profile ──────────────────────────────────
    public static final int SLOT_COUNT = 9;
    /**
     * Filled with the empty stack at class load, so every slot starts non-null.
     */
    public static final class_1799[] buffSlots = new class_1799[SLOT_COUNT];
    static { Arrays.fill(buffSlots, class_1799.field_8037); }

    public static long lastReadTime      = 0;
    public static long lastAutoProfileTime = 0;

    /** How many auto-fired reads haven't been matched to a screen yet. */
    public static int pendingAutoReads = 0;

    public static void expectAutoRead() {
        pendingAutoReads++;
        lastAutoProfileTime = System.currentTimeMillis();
    }

    public static void consumeAutoRead() {
        // Never drops below zero, even if more screens are consumed than reads were expected.
        if (pendingAutoReads > 0) pendingAutoReads--;
    }

    /** Container ID of the last /profile screen opened. */
    public static int pendingProfileContainerId = -1;

    /** Parsed buff effects — each buff may have N concurrent effect durations. */
    public static List<ActiveBuff> parsedBuffs = new ArrayList<>();

    /** One captured effect with its label and duration. */
    public static class BuffEffect {
        public final String label;
        public final int    durationSecs; // total initial duration at capture time
        public BuffEffect(String label, int durationSecs) {
            this.label = label; this.durationSecs = durationSecs;
        }
        /** Remaining seconds at {@code nowMs}, assuming {@code readTimeMs} was the last capture. */
        public int remainingSecs(long nowMs, long readTimeMs) {
            // Whole seconds elapsed are subtracted, floored at 0. For example, 300 s captured
            // 125.9 s ago gives 175.
            return Math.max(0, durationSecs - (int)((nowMs - readTimeMs) / 1000L));
        }
    }

    /** One buff entry, which may apply several effects at once with independent durations. */
    public static class ActiveBuff {
        public final String name;
        public final List<BuffEffect> effects;
        public ActiveBuff(String name, List<BuffEffect> effects) {
            // The list is stored as given, so later changes made by the caller show up here.
            this.name = name; this.effects = effects;
        }
    }
}
