package cody.bgplus.client.rune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

/**
 * Aggregation of rune items — turns a flat stream of item stacks into a
 * deduplicated, count-summed catalogue.
 */
@Environment(EnvType.CLIENT)
public final class RuneScan {
    private RuneScan() {}

    /** One aggregated (deduplicated) rune kind with its total count. */
    @Environment(EnvType.CLIENT)
    public record Agg(RuneEntry rune, int count, class_1799 icon) {}

    /**
     * Scan every slot of {@code menu} for runes and return a deduplicated,
     * count-summed aggregation. Top-level slots and the runes nested inside
     * bundles are both collected.
     */
    public static List<Agg> scan(class_1703 menu) {
        List<class_1799> stacks = new ArrayList<>();
        if (menu != null) {
            for (class_1735 slot : menu.field_7761) stacks.add(slot.method_7677());
        }
        return scanStacks(stacks);
    }

    /**
     * Aggregate runes out of an explicit list of stacks, recursing into any
     * bundles.
     */
    public static List<Agg> scanStacks(List<class_1799> stacks) {
        // Preserve first-seen order.
        Map<String, RuneEntry> byKey = new LinkedHashMap<>();
        // All three maps share the rune key; byKey decides which kinds are output.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, class_1799> icons = new LinkedHashMap<>();

        if (stacks != null) {
            for (class_1799 stack : stacks) collect(stack, byKey, counts, icons);
        }

        List<Agg> out = new ArrayList<>(byKey.size());
        for (Map.Entry<String, RuneEntry> e : byKey.entrySet()) {
            out.add(new Agg(e.getValue(), counts.getOrDefault(e.getKey(), 0),
                    icons.getOrDefault(e.getKey(), class_1799.field_8037)));
        }
        // Stable sort, so runes with equal counts keep first-seen order.
        out.sort((a, b) -> Integer.compare(b.count, a.count)); // most-held runes first
        return out;
    }

    private static void collect(class_1799 stack, Map<String, RuneEntry> byKey,
                                Map<String, Integer> counts, Map<String, class_1799> icons) {
        if (stack == null || stack.method_7960()) return;
        // Runes carried inside a bundle are counted too.
        class_9276 bc = stack.method_57824(class_9334.field_49650);
        // Bundle contents are collected before the bundle itself, and recursion handles bundles
        // nested inside bundles.
        if (bc != null) bc.method_59707().forEach(inner -> collect(inner, byKey, counts, icons));
        RuneParser.parse(stack).ifPresent(rune -> {
            byKey.putIfAbsent(rune.key(), rune);
            // Counts add stack sizes, so two stacks of 16 of one key give 32.
            counts.merge(rune.key(), stack.method_7947(), Integer::sum);
            // The icon is a copy of the first stack seen for that key.
            icons.putIfAbsent(rune.key(), stack.method_7972());
        });
    }
}
