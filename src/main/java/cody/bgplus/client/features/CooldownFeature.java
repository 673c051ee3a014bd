/*
 * Draws a HUD widget that lists each active CooldownTracker entry as a row with the item icon, the
 * item name and the time left. register() hooks the drawing into BgplusHud, and each frame it
 * draws only when a player exists, the widget is enabled in config and ServerGuard allows it.
 * renderWidget and getWidgetBounds each work out the same row sizes from config position, scale
 * and stacking direction, so the drag screen's hit box lines up with what is drawn. formatTime
 * turns the seconds left into the label both of them measure.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Renderer for CooldownTracker entries. Position, scale and stacking
 * direction come from config; the anchor point is the configured X/Y and
 * the rows stack either downward from it or upward above it.
 */
@Environment(EnvType.CLIENT)
public class CooldownFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.cooldownWidgetEnabled) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, mc, config);
        });
    }

    // ── Cooldown widget ──────────────────────────────────────────────────

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config) {
        List<CooldownTracker.Entry> actives = CooldownTracker.activeEntries();
        if (actives.isEmpty()) return;

        // The config X/Y values are fractions of the scaled screen size. For example, 0.5 on a
        // width of 480 puts the anchor at x 240.
        int screenW  = mc.method_22683().method_4486();
        int screenH  = mc.method_22683().method_4502();
        int baseX    = (int)(config.cooldownWidgetX * screenW);
        int baseY    = (int)(config.cooldownWidgetY * screenH);
        float scale  = config.cooldownWidgetScale;

        // Size row by max-of-row so multi-row widget doesn't have ragged right edge.
        int ROW_H = 20;
        int ICON_SZ = 16;
        int GAP = 4;
        int maxW = 0;
        for (CooldownTracker.Entry entry : actives) {
            String name = (entry.item.method_7960() ? "Item" : entry.item.method_7964().getString());
            String timeStr = formatTime(entry.remaining());
            // Each row's width is the 16-pixel icon, the 4-pixel gap and the text width of the
            // name, two spaces and the time. maxW keeps the widest row so one background covers
            // every row.
            int w = ICON_SZ + GAP + mc.field_1772.method_1727(name + "  " + timeStr);
            if (w > maxW) maxW = w;
        }
        int totalH = ROW_H * actives.size();

        // Stack up vs down: anchor point is the baseY row.
        float renderY = config.cooldownStackUp ? (baseY - totalH * scale) : baseY;

        class_4587 pose = g.method_51448();
        // The push here is paired with the pop at the end, so the translate and scale affect only
        // this widget. The z of 200 lifts the widget above other HUD layers.
        pose.method_22903();
        pose.method_46416(baseX, renderY, 200f);
        pose.method_22905(scale, scale, 1f);

        // The background is drawn in unscaled local coordinates with a 2-pixel margin and is
        // semi-transparent black.
        g.method_25294(-2, -2, maxW + 4, totalH + 2, 0x60000000);

        for (int i = 0; i < actives.size(); i++) {
            CooldownTracker.Entry entry = actives.get(i);
            float remaining = entry.remaining();
            class_1799 item = entry.item;
            String name    = item.method_7960() ? "Item" : item.method_7964().getString();
            String timeStr = formatTime(remaining);
            // More than 5 seconds left is white, more than 2 up to 5 is orange, and 2 or less is
            // red.
            int timeColor  = remaining > 5f ? 0xFFFFFFFF
                : remaining > 2f ? 0xFFFFAA00
                : 0xFFFF5555;

            int rowY = i * ROW_H;
            // Subtracting the font's field_2000 height from the 20-pixel row and halving the
            // result centers the text vertically.
            int textY = rowY + (ROW_H - mc.field_1772.field_2000) / 2;

            int nameW = mc.field_1772.method_1727(name + "  ");
            if (!item.method_7960()) {
                // Drawing at rowY+2 centers the 16-pixel icon in the 20-pixel row. An empty stack
                // gets no icon but still shows the "Item" label.
                g.method_51427(item, 0, rowY + 2);
            }
            int tx = ICON_SZ + GAP;
            g.method_51433(mc.field_1772, name + "  ", tx,        textY, 0xFFFFD700, true);
            g.method_51433(mc.field_1772, timeStr,      tx + nameW, textY, timeColor, true);
        }

        pose.method_22909();
    }

    /** Compute the screen-space bounding box of the cooldown widget for
     *  hit-testing in the drag screen. Returns {x, y, w, h}. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        // Mirrors the renderWidget bounds calc so the hit-test matches the renderer.
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        int bx      = (int)(config.cooldownWidgetX * screenW);
        int by      = (int)(config.cooldownWidgetY * screenH);
        float scale = config.cooldownWidgetScale;
        List<CooldownTracker.Entry> actives = CooldownTracker.activeEntries();
        // With nothing active, a 110x22 box scaled by config still gives the drag screen something
        // to grab.
        if (actives.isEmpty()) {
            int ph = (int)(22f * scale);
            int topY = config.cooldownStackUp ? (by - ph) : by;
            return new int[]{ bx, topY, (int)(110f * scale), ph };
        }
        // Must match the renderWidget layout constants above.
        int ROW_H = 20, ICON_SZ = 16, GAP = 4;
        int maxW = 0;
        for (CooldownTracker.Entry entry : actives) {
            String name = entry.item.method_7960() ? "Item" : entry.item.method_7964().getString();
            String timeStr = formatTime(entry.remaining());
            int w = ICON_SZ + GAP + mc.field_1772.method_1727(name + "  " + timeStr);
            if (w > maxW) maxW = w;
        }
        int totalH = ROW_H * actives.size();
        // Adding 6 and 4 matches the background, which spans -2 to maxW+4 and -2 to totalH+2
        // before scaling.
        int wPx = (int)((maxW + 6) * scale);
        int hPx = (int)((totalH + 4) * scale);
        int topY = config.cooldownStackUp ? (by - hPx) : by;
        return new int[]{ bx, topY, wPx, hPx };
    }

    /**
     * Zero or negative gives "0.0s". Under 10 seconds keeps one decimal, so 7.46 gives "7.5s".
     * Under 60 seconds is truncated, so 42.9 gives "42s". Longer times split into minutes and
     * padded seconds, so 125 gives "2m 05s".
     */
    public static String formatTime(float secs) {
        if (secs <= 0) return "0.0s";
        if (secs < 10) return String.format("%.1f", secs) + "s";
        if (secs < 60) return (int)secs + "s";
        int m = (int)(secs / 60), s = (int)(secs % 60);
        return m + "m " + String.format("%02d", s) + "s";
    }
}
