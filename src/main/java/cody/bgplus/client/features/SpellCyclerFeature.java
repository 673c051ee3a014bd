package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2868;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * When a spell is cast (using any spell/magic-book item — matched by id ending in
 * "book"), swap to the next hotbar slot that also holds a spell/magic book.
 *
 * Config: enable, cycle direction (left/right/back-and-forth), the cooldown rule
 * (respect vs ignore), and "cycle individual vs hold to cycle".
 */
@Environment(EnvType.CLIENT)
public class SpellCyclerFeature {

    private static final long HOLD_INTERVAL_MS = 250L;

    /** -- use-state tracking for edge/hold triggering -- */
    private boolean prevUseDown = false;
    private long lastTriggerMs = 0L;
    private int pingDir = 1; // back-and-forth direction

    /** Most recently cast spell book and when it was cast. */
    private static volatile class_1799 recentCast = class_1799.field_8037;
    private static volatile long recentCastMs = 0L;
    private static final long RECENT_CAST_WINDOW_MS = 1500L;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    private void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        // Every early return clears prevUseDown so a button already held when the feature resumes
        // counts as a fresh press.
        if (!cfg.spellCyclerEnabled) { prevUseDown = false; return; }
        if (mc.field_1724 == null || mc.field_1755 != null) { prevUseDown = false; return; }
        if (!ServerGuard.isAllowed()) { prevUseDown = false; return; }
        boolean useDown = mc.field_1690.field_1904.method_1434();
        if (!useDown) { prevUseDown = false; return; }
        long now = System.currentTimeMillis();
        boolean trigger;
        if (cfg.spellCycleTrigger == ModConfig.SpellCycleTrigger.HOLD) {
            // Hold mode: re-trigger on an interval while the button stays held.
            trigger = (now - lastTriggerMs) >= Math.max(50, cfg.spellCycleHoldDelayMs);
        } else {
            // Individual mode: trigger on the press edge only.
            trigger = !prevUseDown;
        }
        // Set before the spell-book check so holding use on a non-book item and then switching to
        // a book does not count as a new press.
        prevUseDown = true;
        if (!trigger) return;

        class_1799 main = mc.field_1724.method_6047();
        if (!isSpellBook(main)) return;
        // The hold timer only restarts on an actual book cast, so holding with no book re-triggers
        // as soon as a book is held.
        lastTriggerMs = now;

        // We're casting a spell — remember which one.
        recentCast = main.method_7972();
        recentCastMs = now;

        boolean respect = cfg.spellCycleRespectCooldown;
        int target = nextSlot(mc, cfg.spellCycleDirection, respect);
        // If nothing is off cooldown for an individual cast, fall back to any book slot.
        if (target < 0 && respect && cfg.spellCycleTrigger == ModConfig.SpellCycleTrigger.INDIVIDUAL) {
            target = nextSlot(mc, cfg.spellCycleDirection, false);
        }
        if (target < 0) return;

        swapTo(mc, target);
    }

    /**
     * Compute the next slot containing a spell book, per the direction mode.
     * @param skipCooldown if true, only consider books that are OFF cooldown.
     */
    private int nextSlot(class_310 mc, ModConfig.SpellCycleDirection dir, boolean skipCooldown) {
        class_1661 inv = mc.field_1724.method_31548();
        List<Integer> books = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (isSpellBook(inv.method_5438(i))) books.add(i);
        }
        int n = books.size();
        // With zero or one book in the hotbar there is nowhere else to go.
        if (n <= 1) return -1; // need at least one OTHER book to cycle to

        int idx = books.indexOf(inv.field_7545);
        // If the selected slot holds no book, cycling counts from the first book.
        if (idx < 0) idx = 0;

        // Build the candidate ordering (positions within the books list).
        List<int[]> order = new ArrayList<>(); // each: {positionIndexInBooks, direction}
        if (dir == ModConfig.SpellCycleDirection.BACK_AND_FORTH) {
            // Continue in pingDir; if it would exit the list, reverse (also reverse the stored direction).
            int d = pingDir;
            int cur = idx;
            for (int s = 0; s < n - 1; s++) { // at most n-1 moves to try every other book
                int ni = cur + d;
                // Bouncing at an end: with books at positions 0..2, start 1, cur 2 and d +1 gives ni 3, so
                // d flips to -1 and ni becomes 0, continuing past the starting book.
                if (ni < 0 || ni >= n) { d = -d; ni = idx + d; }
                ni = Math.max(0, Math.min(n - 1, ni));
                order.add(new int[]{ni, d});
                cur = ni;
            }
        } else {
            int sign = (dir == ModConfig.SpellCycleDirection.LEFT) ? -1 : 1;
            for (int step = 1; step <= n - 1; step++) {
                // Adding n before the second modulo keeps the index non-negative for LEFT, e.g.
                // idx 0, step 1, n 3 gives 2.
                int ni = ((idx + sign * step) % n + n) % n;
                order.add(new int[]{ni, sign});
            }
        }

        for (int[] cand : order) {
            int slot = books.get(cand[0]);
            if (skipCooldown && !isOffCooldown(inv.method_5438(slot))) continue;
            // The stored bounce direction only changes when a slot is actually chosen.
            pingDir = cand[1];
            return slot;
        }
        return -1; // nothing usable found
    }

    /** Switch the held hotbar slot to `slot` and tell the server. */
    private void swapTo(class_310 mc, int slot) {
        if (mc.field_1724 == null || slot < 0 || slot > 8) return;
        class_1661 inv = mc.field_1724.method_31548();
        if (inv.field_7545 == slot) return;

        // The local slot is changed first, then the server is told with a slot-change packet when
        // a connection exists.
        inv.field_7545 = slot;
        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2868(slot));
        }
    }

    /** Heuristic: any stack whose item id ends in "book" is a spell/magic book. */
    public static boolean isSpellBook(class_1799 s) {
        if (s == null || s.method_7960()) return false;
        class_2960 id = class_7923.field_41178.method_10221(s.method_7909());
        return id != null && id.method_12832().endsWith("book");
    }

    /** Off-cooldown iff no active tracked entry with that key is on cooldown. */
    private static boolean isOffCooldown(class_1799 book) {
        // Cooldowns are matched by the book's display name, so books sharing a name share a
        // cooldown.
        String key = book.method_7964().getString();
        for (CooldownTracker.Entry e : CooldownTracker.activeEntries()) {
            if (e.key.equals(key) && e.remaining() > 0f) return false; // on cooldown
        }
        return true;
    }

    /**
     * The spell book most recently cast.
     * Null if spell-cycler is off, none cast recently, or the cast is older than the recent-cast window.
     */
    public static class_1799 recentCastItem() {
        if (!ModConfig.get().spellCyclerEnabled) return null;
        class_1799 s = recentCast;
        if (s == null || s.method_7960()) return null;
        // A cast older than 1500 ms is treated as no recent cast.
        if (System.currentTimeMillis() - recentCastMs > RECENT_CAST_WINDOW_MS) return null;
        return s;
    }
}
