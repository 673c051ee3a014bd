/*
 * Shows recent item pickups as a fading HUD list. Each tick it totals the inventory by item
 * display name and compares the totals with the previous tick's. Positive differences become rows,
 * newest first, and repeated gains of the same name within 3 s merge into one row. A baseline pass
 * after joining, or after re-enabling the widget, keeps existing items from being reported. Rows
 * are dropped after the configured duration. Gains made while any screen is open are absorbed into
 * the baseline instead of being shown. Rendering and the editor bounds both fall back to a single
 * sample row when there are no rows.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public class PickupWidgetFeature {
    private static final int ROW_H = 12;
    /**
     * A gain arriving within 3 s of a row's last gain for the same name is added to that row.
     */
    private static final long MERGE_WINDOW_MS = 3000L;
    /**
     * Once there are more than 8 rows, the oldest are dropped.
     */
    private static final int MAX_ROWS = 8;

    @Environment(EnvType.CLIENT)
    private record Tally(class_1799 sample, int count) {}

    /** Last-seen total count per item type (keyed by item name) */
    private static final Map<String, Integer> prevCounts = new HashMap<>();
    /**
     * When true, the next tick only records counts and reports nothing.
     */
    private static boolean needsBaseline = true;

    @Environment(EnvType.CLIENT)
    private static final class Event {
        final String key;
        final class_1799 icon;
        int count;
        long lastMs;

        Event(class_1799 icon, int count, long lastMs) {
            this.icon = icon;
            this.key = icon.method_7964().getString();
            this.count = count;
            this.lastMs = lastMs;
        }
    }

    /**
     * Newest row at index 0.
     */
    private static final List<Event> events = new ArrayList<>();

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // `prevCounts` is kept on join, but the baseline pass overwrites it anyway.
            needsBaseline = true;
            events.clear();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            needsBaseline = true;
            events.clear();
            prevCounts.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();

            if (mc.field_1724 == null) return;

            if (!ModConfig.get().pickupWidgetEnabled) return;

            // Hidden while any screen is open.
            if (mc.field_1755 != null) return;

            if (!ServerGuard.isAllowed()) return;

            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    private void onTick(class_310 mc) {
        if (mc.field_1724 == null) return;
        if (!ServerGuard.isAllowed()) return;

        // Clearing the counts means re-enabling takes a fresh baseline instead of reporting the
        // whole inventory as gained.
        if (!ModConfig.get().pickupWidgetEnabled) {
            prevCounts.clear();
            needsBaseline = true;
            return;
        }

        Map<String, Tally> now = countInventory(mc.field_1724.method_31548());

        // Example: joining with 64 of an item records 64 here without adding a row.
        if (needsBaseline) {
            syncPrev(now);
            needsBaseline = false;
            return;
        }

        //check for new pickups
        if (mc.field_1755 == null) {
            long t = System.currentTimeMillis();
            for (Map.Entry<String, Tally> e : now.entrySet()) {
                // Losses give a negative value and are ignored, and moving stacks between slots
                // changes nothing. Example: previous 10, now 14, records +4.
                int gained = e.getValue().count() - prevCounts.getOrDefault(e.getKey(), 0);
                if (gained > 0) record(e.getValue().sample(), gained, t);
            }
        }

        syncPrev(now);
        pruneExpired();
    }

    private static void syncPrev(Map<String, Tally> now) {
        prevCounts.clear();
        for (Map.Entry<String, Tally> e : now.entrySet()) {
            prevCounts.put(e.getKey(), e.getValue().count());
        }
    }

    private static Map<String, Tally> countInventory(class_1661 inv) {
        Map<String, Tally> m = new HashMap<>();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960()) continue;
            // Grouping by display name merges same-named items and splits renamed copies of the
            // same item.
            String k = s.method_7964().getString();
            Tally t = m.get(k);
            m.put(k, t == null ? new Tally(s.method_7972(), s.method_7947()) : new Tally(t.sample(), t.count() + s.method_7947()));
        }
        return m;
    }

    private static void record(class_1799 stack, int gained, long t) {
        String key = stack.method_7964().getString();
        // Merge into recent row
        for (Event ev : events) {
            // Example: +3 at t=1000 and +2 at t=3500 form one row of +5 with `lastMs`=3500. A gain
            // at t=7000 starts a new row.
            if (ev.key.equals(key) && t - ev.lastMs < MERGE_WINDOW_MS) {
                ev.count += gained;
                ev.lastMs = t;
                // Removing from the list inside the for-each is safe only because the method
                // returns immediately, so iteration never continues.
                events.remove(ev);
                events.add(0, ev);
                return;
            }
        }
        events.add(0, new Event(stack, gained, t));
        while (events.size() > MAX_ROWS) events.remove(events.size() - 1);
    }

    private static void pruneExpired() {
        // The duration is floored at 1000 ms.
        long dur = Math.max(1000, ModConfig.get().pickupWidgetDurationMs);
        long t = System.currentTimeMillis();
        events.removeIf(ev -> t - ev.lastMs > dur);
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        // Draws from a copy, so changes to `events` cannot affect the loop.
        List<Event> shown = new ArrayList<>(events);
        if (shown.isEmpty()) {
            if (!editorPreview) return;
            // A sample row of 3 stands in for empty history in the editor, so the widget stays
            // visible there.
            shown = List.of(new Event(new class_1799(class_1802.field_8477), 3, System.currentTimeMillis()));
        }

        long dur = Math.max(1000, config.pickupWidgetDurationMs);
        long t = System.currentTimeMillis();

        int contentW = 0;
        for (Event ev : shown) {
            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            contentW = Math.max(contentW, 20 + mc.field_1772.method_1727(label));
        }

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int baseX = (int) (config.pickupWidgetX * screenW);
        int baseY = (int) (config.pickupWidgetY * screenH);
        float scale = config.pickupWidgetScale;

        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200.0f);
        pose.method_22905(scale, scale, 1.0f);

        boolean reverse = config.pickupWidgetReverse;
        int n = shown.size();
        for (int i = 0; i < n; i++) {
            Event ev = shown.get(i);
            // In reverse anchoring we grow upward: row i sits ROW_H above the
            // previous one
            int y = reverse ? -(i + 1) * ROW_H : i * ROW_H;
            // `age` is the fraction of the duration elapsed since the row's last gain. In preview
            // it is always 0, so the sample is fully opaque.
            float age = editorPreview ? 0f : (float) (t - ev.lastMs) / (float) dur;
            // Rows stay opaque until 70 % of the duration, then fade linearly to 0. Example: age
            // 0.85 gives alpha 0.5, so a=127.
            float alpha = age < 0.7f ? 1f : Math.max(0f, 1f - (age - 0.7f) / 0.3f);
            int a = (int) (alpha * 255);
            // Rows that are almost invisible are skipped entirely.
            if (a <= 4) continue;
            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            // The black background's alpha is scaled up to 96 of 255, so it fades with the row.
            // Its width covers the 20 px icon area plus the label and 2 px.
            g.method_25294(-2, y - 1, 20 + mc.field_1772.method_1727(label) + 2, y + ROW_H - 1, (((int) (alpha * 96)) << 24));
            class_4587 pp = g.method_51448();
            pp.method_22903();
            // The icon is drawn at 0.75 size, 2 px above the row's text baseline.
            pp.method_46416(0.0f, y - 2, 0.0f);
            pp.method_22905(0.75f, 0.75f, 1.0f);
            g.method_51427(ev.icon, 0, 0);
            pp.method_22909();
            // The alpha goes into the top byte of an otherwise white colour.
            int col = (a << 24) | 0xFFFFFF;
            g.method_51433(mc.field_1772, label, 16, y + 1, col, true);
        }

        pose.method_22909();
    }

    /**
     * Returns {x, y, width, height} already scaled. It counts every stored row, including rows
     * that have faded out but are not yet pruned.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<Event> shown = events.isEmpty()
                ? List.of(new Event(new class_1799(class_1802.field_8477), 3, 0L))
                : new ArrayList<>(events);

        int contentW = 0;
        for (Event ev : shown) {
            String label = "+" + ev.count + " " + ev.icon.method_7964().getString();
            contentW = Math.max(contentW, 20 + mc.field_1772.method_1727(label));
        }

        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.pickupWidgetX * screenW);
        int by = (int) (config.pickupWidgetY * screenH);
        float scale = config.pickupWidgetScale;
        // Example: 3 rows at scale 1.0 give h=36.
        int h = (int) (shown.size() * ROW_H * scale);
        // In reverse mode the rows grow upward, so the box starts h above the anchor.
        if (config.pickupWidgetReverse) by -= h;
        return new int[]{bx, by, (int) (contentW * scale), h};
    }
}
