package cody.bgplus.client.rune;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class RoomCache {
    private RoomCache() {}

    private static class_5321<class_1937> dim = null;
    /**
     * Keyed by canonical container position; entries only make sense for the dimension held in
     * dim, so a dimension change empties the map.
     */
    private static final Map<class_2338, List<class_1799>> byPos = new HashMap<>();

    private static class_2338 lastUsedPos = null;
    private static long lastUsedAt = 0L;

    public static void noteUse(class_2338 pos) {
        lastUsedPos = pos == null ? null : pos.method_10062();
        lastUsedAt = System.currentTimeMillis();
    }

    public static void note(class_310 mc) {
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return;
        class_1703 menu = mc.field_1724.field_7512;
        if (menu == null || menu == mc.field_1724.field_7498) return;
        // Only record a container screen opened within 8 seconds of a noted use, so a menu is not
        // pinned to a stale position.
        if (lastUsedPos == null || System.currentTimeMillis() - lastUsedAt > 8000L) return;

        class_5321<class_1937> cur = mc.field_1687.method_27983();
        // Switching dimension drops every remembered container, since positions from another world
        // would collide.
        if (cur != dim) { byPos.clear(); dim = cur; }

        // Everything before the player's 36 inventory slots belongs to the container.
        int containerSlots = Math.max(0, menu.field_7761.size() - 36);
        List<class_1799> copy = new ArrayList<>(containerSlots);
        for (int i = 0; i < containerSlots; i++) {
            // Stacks are copied so later changes to the live menu do not alter the remembered
            // contents.
            copy.add(menu.field_7761.get(i).method_7677().method_7972());
        }
        // Both halves of a double chest map to one key, so the snapshot overwrites a single entry.
        byPos.put(RoomScanner.canonicalContainer(mc.field_1687, lastUsedPos), copy);
    }

    /** Overwrite a container's remembered contents. */
    public static void put(class_2338 pos, List<class_1799> items) {
        if (pos == null || items == null) return;
        List<class_1799> copy = new ArrayList<>(items.size());
        // Each stack is copied, so the caller's list and stacks stay independent of the cache.
        for (class_1799 s : items) copy.add(s.method_7972());
        byPos.put(pos.method_10062(), copy);
    }

    /** Last used container position, or null if none recorded. */
    public static class_2338 lastUsedPos() {
        return lastUsedPos;
    }

    /**
     * Remove every stack whose rune key matches {@code rid} from a container's
     * remembered contents, whether it is top-level or nested inside a bundle.
     * Nested bundles are rewritten in place.
     *
     * @param pos container position as passed to {@link #get}
     * @param rid rune identity key
     */
    public static void dropRune(class_2338 pos, String rid) {
        List<class_1799> items = pos == null ? null : byPos.get(pos.method_10062());
        if (items == null) return;
        // Top-level loose copies.
        items.removeIf(s -> {
            Optional<RuneEntry> e = RuneParser.parse(s);
            return e.isPresent() && e.get().key().equals(rid);
        });
        // Copies nested inside bundles.
        for (class_1799 s : items) {
            class_9276 bc = s.method_57824(class_9334.field_49650);
            if (bc == null) continue;
            List<class_1799> inner = new ArrayList<>(bc.method_59707().toList());
            boolean changed = inner.removeIf(in -> {
                Optional<RuneEntry> e = RuneParser.parse(in);
                return e.isPresent() && e.get().key().equals(rid);
            });
            // The bundle component is replaced only when something was removed, leaving untouched
            // bundles as they were.
            if (changed) s.method_57379(class_9334.field_49650, new class_9276(inner));
        }
    }

    /**
     * Unlike dropRune, the position is used as given, so callers must pass the canonical key used
     * when storing.
     */
    public static List<class_1799> get(class_2338 pos) { return byPos.get(pos); }
    public static int size() { return byPos.size(); }
}
