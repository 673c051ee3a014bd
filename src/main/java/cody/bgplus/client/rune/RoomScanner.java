package cody.bgplus.client.rune;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2480;
import net.minecraft.class_2586;
import net.minecraft.class_2627;
import net.minecraft.class_2680;
import net.minecraft.class_2745;

/**
 * Finds whether an altar is inside an enclosed room and, if so, which containers,
 * bookshelves and outline blocks sit on the room's walls.
 *
 * <p>Flood-fill outward from the altar across air / replaceable cells. If the
 * fill stays within the size limits the altar is judged sealed; the solid cells
 * touching that room are its walls, and any containers among those walls are its
 * rune stores.
 */
@Environment(EnvType.CLIENT)
public final class RoomScanner {
    private RoomScanner() {}

    /** Horizontal / vertical spans and interior size at which a room is treated as not sealed. */
    public static final int MAX_SPAN_H = 9;
    public static final int MAX_SPAN_V = 7;
    public static final int MAX_VOLUME = 700;

    /**
     * @param sealed     true when the flood-fill stayed within the size limits
     * @param interior   the open cells that make up the room
     * @param containers unique container positions encountered on the room's wall cells
     * @param bookshelves count of bookshelf cells on the walls
     * @param hasOutline true if any wall cell is an outline block
     * @param min the room's bounding-box minimum corner
     * @param max the room's bounding-box maximum corner
     */
    @Environment(EnvType.CLIENT)
    public record Room(class_2338 altar, Set<class_2338> interior, List<class_2338> containers,
                       int bookshelves, boolean hasOutline, class_2338 min, class_2338 max,
                       boolean sealed) {
        public int volume() { return interior.size(); }
    }

    /** Outline marker blocks. */
    private static boolean isOutline(class_2680 s) {
        return s.method_27852(class_2246.field_23874) || s.method_27852(class_2246.field_10552);
    }

    private static boolean isBookshelf(class_2680 s) {
        return s.method_27852(class_2246.field_10504) || s.method_27852(class_2246.field_40276);
    }

    /**
     * True when {@code pos} holds a block entity with an inventory. Shulker boxes
     * are excluded.
     */
    private static boolean isContainer(class_1922 level, class_2338 pos, class_2680 state) {
        // Shulker boxes are rejected by block type before the block entity is looked at.
        if (state.method_26204() instanceof class_2480) return false;
        class_2586 be = level.method_8321(pos);
        return be instanceof class_1263 && !(be instanceof class_2627);
    }

    /** Collapse a double chest's two halves to one key (the half with the smaller packed position) so it is counted once. */
    public static class_2338 canonicalContainer(class_1922 level, class_2338 pos) {
        class_2680 s = level.method_8320(pos);
        if (s.method_26204() instanceof class_2281 && s.method_28498(class_2281.field_10770)
                && s.method_11654(class_2281.field_10770) != class_2745.field_12569) {
            class_2338 partner = pos.method_10093(class_2281.method_9758(s));
            // Comparing packed longs gives both halves the same winner whichever half is passed
            // in.
            return pos.method_10063() <= partner.method_10063() ? pos.method_10062() : partner.method_10062();
        }
        return pos.method_10062();
    }

    private static boolean passable(class_2680 s) {
        // Open space: air or any replaceable block.
        return s.method_26215() || s.method_45474();
    }

    public static Room scan(class_1922 level, class_2338 altar) {
        Set<class_2338> interior = new HashSet<>();
        Set<class_2338> boundary = new HashSet<>();
        Deque<class_2338> queue = new ArrayDeque<>();

        // Seed with the open cells next to the altar; the altar itself is not part of the interior.
        for (class_2350 d : class_2350.values()) {
            class_2338 n = altar.method_10093(d);
            // Solid neighbours of the altar are not recorded as walls, so containers touching only
            // the altar are not found.
            if (passable(level.method_8320(n))) { interior.add(n); queue.add(n); }
        }

        // The bounding box starts at the altar, so the altar always counts toward the span checks.
        int minX = altar.method_10263(), minY = altar.method_10264(), minZ = altar.method_10260();
        int maxX = minX, maxY = minY, maxZ = minZ;
        boolean sealed = true;

        while (!queue.isEmpty()) {
            class_2338 p = queue.poll();
            minX = Math.min(minX, p.method_10263()); maxX = Math.max(maxX, p.method_10263());
            minY = Math.min(minY, p.method_10264()); maxY = Math.max(maxY, p.method_10264());
            minZ = Math.min(minZ, p.method_10260()); maxZ = Math.max(maxZ, p.method_10260());

            // Spans are measured as max minus min, so a span of 9 means ten cells across; hitting
            // any limit stops the fill and marks the room unsealed.
            if (interior.size() > MAX_VOLUME
                    || (maxX - minX) >= MAX_SPAN_H || (maxZ - minZ) >= MAX_SPAN_H
                    || (maxY - minY) >= MAX_SPAN_V) {
                sealed = false;
                // After an early stop, interior and boundary hold only what was reached so far, so
                // containers and counts can be partial.
                break;
            }

            for (class_2350 d : class_2350.values()) {
                class_2338 n = p.method_10093(d);
                // Checking interior first stops a cell from being queued twice; boundary cells may
                // be added several times but the set keeps one.
                if (interior.contains(n)) continue;
                class_2680 ns = level.method_8320(n);
                if (passable(ns)) {
                    interior.add(n);
                    queue.add(n);
                } else {
                    boundary.add(n.method_10062());
                }
            }
        }

        Set<class_2338> containerSet = new LinkedHashSet<>();
        int bookshelves = 0;
        boolean hasOutline = false;

        for (class_2338 b : boundary) {
            class_2680 bs = level.method_8320(b);
            // A cell counts toward only one category, checked in this order, so a container is
            // never also counted as a bookshelf.
            if (isContainer(level, b, bs)) {
                // Double chests are collapsed so each one appears once in the container list.
                containerSet.add(canonicalContainer(level, b));
            } else if (isBookshelf(bs)) {
                bookshelves++;
            } else if (isOutline(bs)) {
                hasOutline = true;
            }
        }

        List<class_2338> containers = new ArrayList<>(containerSet);
        return new Room(altar, interior, containers, bookshelves, hasOutline,
                new class_2338(minX, minY, minZ), new class_2338(maxX, maxY, maxZ), sealed);
    }
}
