/*
 * Draws a HUD list of configured item ids, each with its total count across the player's
 * inventory. The widget is hidden while a screen is open, the feature is off, the list is empty or
 * the server is not allowed. collectRows turns ids into items through the registry and sums
 * matching stacks. renderWidget places the list at fractional screen coordinates with a configured
 * scale, and getWidgetBounds computes the same box for positioning. toggleHeld, clear and
 * trackedNames change or list the ids and persist changes through AutoConfig.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public class ItemTrackerFeature {

    /**
     * Unscaled height of one row, used by both rendering and bounds.
     */
    private static final int ROW_H = 18;

    @Environment(EnvType.CLIENT)
    private record Row(class_1799 icon, int count) {}

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.itemTrackerEnabled) return;
            if (config.itemTrackerIds.isEmpty()) return;
            if (mc.field_1755 != null) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, mc, config, false);
        });
    }

    /**
     * Returns null for ids that fail to parse or are not registered, and callers skip or fall back
     * on null.
     */
    private static class_1792 itemOf(String id) {
        try {
            class_2960 location = class_2960.method_60654(id);
            return class_7923.field_41178.method_10250(location) ? class_7923.field_41178.method_63535(location) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each config entry yields its own row, so a repeated id is shown twice. Stacks of 64 and 10
     * sum to 74. Zero totals are dropped unless itemTrackerShowZero is set.
     */
    private static List<Row> collectRows(class_310 mc, ModConfig config) {
        List<Row> out = new ArrayList<>();
        if (mc.field_1724 == null) return out;
        class_1661 inv = mc.field_1724.method_31548();

        for (String id : config.itemTrackerIds) {
            class_1792 item = itemOf(id);
            if (item == null) continue;
            int count = 0;
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 stack = inv.method_5438(i);
                if (!stack.method_7960() && stack.method_31574(item)) count += stack.method_7947();
            }
            if (count == 0 && !config.itemTrackerShowZero) continue;
            out.add(new Row(new class_1799(item), count));
        }
        return out;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        List<Row> rows = collectRows(mc, config);
        if (rows.isEmpty()) {
            // In editor preview an empty list is replaced by one placeholder row of count 0, so
            // the widget can still be positioned.
            if (!editorPreview) return;
            rows = List.of(new Row(new class_1799(class_1802.field_8106), 0));
        }

        int contentW = contentWidth(mc, rows);
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Config positions are fractions of the scaled window, so 0.25 on a width of 480 gives
        // x=120.
        int baseX = (int) (config.itemTrackerX * screenW);
        int baseY = (int) (config.itemTrackerY * screenH);
        float scale = config.itemTrackerScale;

        class_4587 pose = g.method_51448();
        // Push and pop are paired so the translate and scale do not leak into later HUD drawing.
        // The z of 200 lifts the widget in depth.
        pose.method_22903();
        pose.method_46416(baseX, baseY, 200);
        pose.method_22905(scale, scale, 1f);

        g.method_25294(-2, -2, contentW + 2, rows.size() * ROW_H, 0x60000000);

        int y = 0;
        for (Row r : rows) {
            g.method_51427(r.icon, 0, y + 1);
            String txt = "x" + r.count;
            // Zero counts are drawn grey and all others white.
            int col = r.count == 0 ? 0xFF888888 : 0xFFFFFFFF;
            g.method_51433(mc.field_1772, txt, 20, y + 5, col, true);
            y += ROW_H;
        }

        pose.method_22909();
    }

    /**
     * Width is the 20 px icon column plus the widest "xN" label, with a minimum of 28.
     */
    private static int contentWidth(class_310 mc, List<Row> rows) {
        int w = 0;
        for (Row r : rows) w = Math.max(w, 20 + mc.field_1772.method_1727("x" + r.count()));
        return Math.max(w, 28);
    }

    /**
     * Returns {x, y, w, h}. Only w and h are multiplied by scale. With width 40, 3 rows and scale
     * 1.5 it gives w=60 and h=81. An empty list always uses the placeholder here.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<Row> rows = collectRows(mc, config);
        if (rows.isEmpty()) rows = List.of(new Row(new class_1799(class_1802.field_8106), 0));
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx = (int) (config.itemTrackerX * screenW);
        int by = (int) (config.itemTrackerY * screenH);
        float scale = config.itemTrackerScale;
        int w = (int) (contentWidth(mc, rows) * scale);
        int h = (int) (rows.size() * ROW_H * scale);
        return new int[]{bx, by, w, h};
    }

    public static void toggleHeld(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) {
            msg(mc, "§e[Blockgame+] Hold an item in your main hand to track it.");
            return;
        }
        class_2960 id = class_7923.field_41178.method_10221(held.method_7909());
        if (id == null) return;
        String key = id.toString();
        String name = held.method_7964().getString();
        ModConfig config = ModConfig.get();
        // remove reports whether the id was present, so one call both detects and undoes tracking.
        // Adding an id also turns the tracker on.
        if (config.itemTrackerIds.remove(key)) {
            msg(mc, "§7[Blockgame+] Stopped tracking §f" + name + "§7.");
        } else {
            config.itemTrackerIds.add(key);
            if (!config.itemTrackerEnabled) config.itemTrackerEnabled = true;
            msg(mc, "§a[Blockgame+] Now tracking §f" + name + "§a on your HUD.");
        }
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /**
     * Returns how many ids were removed and saves only when there was something to remove.
     */
    public static int clear() {
        ModConfig config = ModConfig.get();
        int n = config.itemTrackerIds.size();
        config.itemTrackerIds.clear();
        if (n > 0) AutoConfig.getConfigHolder(ModConfig.class).save();
        return n;
    }

    /**
     * Gives display names, falling back to the raw id string when the id does not resolve.
     */
    public static List<String> trackedNames() {
        List<String> out = new ArrayList<>();
        for (String id : ModConfig.get().itemTrackerIds) {
            class_1792 item = itemOf(id);
            out.add(item != null ? new class_1799(item).method_7964().getString() : id);
        }
        return out;
    }

    private static void msg(class_310 mc, String s) {
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }
}
